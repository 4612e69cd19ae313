/*
 * Builds, when called, a message reporting an unrecognized file by its name.
 */
package jetbrains.youtrack.scripts.loader

internal class ScriptsLoaderProcessPackageClosure2x5(private val name: String) : () -> String? {
    override fun invoke(): String? = "Unrecognized [$name] file encountered in name"
}
