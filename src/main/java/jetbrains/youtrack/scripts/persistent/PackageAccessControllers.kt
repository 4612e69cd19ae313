/*
 * Holds a list of access controllers that must be assigned before the first read, or the lateinit
 * access throws.
 */
package jetbrains.youtrack.scripts.persistent

class PackageAccessControllers {
    lateinit var controllers: List<PackageAccessController>
}
