/*
 * Builds, when called, a message that the named nested-folder file is ignored.
 */
package jetbrains.youtrack.scripts.loader

internal class ScriptsLoaderProcessPackageClosure2x4(private val name: String) : () -> String? {
    override fun invoke(): String? = "Ignoring file $name as located in a nested folder"
}
