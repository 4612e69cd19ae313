/*
 * Builds, when called, an error message naming the package entry whose script content could not be
 * read.
 */
package jetbrains.youtrack.scripts.loader

internal class ScriptsLoaderProcessScriptScriptBodyClosure(private val packageEntry: PackageEntry) : () -> String? {
    override fun invoke(): String? {
        return "Failed to read script content. Script name: ${packageEntry.name}"
    }
}
