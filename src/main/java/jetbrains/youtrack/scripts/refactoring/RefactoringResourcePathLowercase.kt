/*
 * Lowercases the icon path of each plugin and its widgets. It then rewrites every .html resource
 * so that text matching a .js or .css resource path, taken after the last "widgets/", becomes
 * lowercase. Resources are read into a list once per plugin and used both for the reference paths
 * and for the page filter. markApplied runs after all plugins are done.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.resources

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

class RefactoringResourcePathLowercase : XdRefactoring() {
    override fun apply() {
        for (plugin in XdPlugin.all().asSequence()) {
            plugin.icon = plugin.icon?.lowercase()

            for (widget in plugin.widgets.asSequence()) {
                widget.iconPath = widget.iconPath?.lowercase()
            }
            val resources = plugin.resources.toList()
            // A path without "widgets/" is kept whole, so "widgets/x/Main.js" gives "x/Main.js"
            // and "x/Main.js" stays as it is.
            val resourcePaths = resources.map { it.path.substringAfterLast("widgets/") }
            val resourcesToRenameReference = resourcePaths.filter { res ->
                res.endsWith(".js") || res.endsWith(".css")
            }

            // HTML pages referencing scripts and styles get those references lowercased
            val pagesResources = resources.filter { path -> path.path.endsWith(".html") }
            pagesResources.forEach {
                var html = it.content?.bufferedReader()?.use { reader -> reader.readText() }
                resourcesToRenameReference.forEach { ref ->
                    html = html?.replace(ref, ref.lowercase(), true)
                }

                it.content = html?.byteInputStream()
            }
        }
        markApplied()
    }
}
