/*
 * Folder loader that returns packages only when a system property enables it.
 */
package jetbrains.youtrack.scripts.loader

class KtPackagesLoader(rootFolderPath: String, scriptGroup: String) : ScriptPackageFoldersLoader(rootFolderPath, scriptGroup) {

    /**
     * Boolean.getBoolean is true only if the property equals "true" (case ignored), and it is read
     * once, when the object is built.
     */
    val loadKtPackages = java.lang.Boolean.getBoolean("jetbrains.youtrack.loadKtPackages")

    override val packages: Iterable<PackageDistribution> get() = if (loadKtPackages) {
        super.packages
    } else {
        emptyList()
    }

}
