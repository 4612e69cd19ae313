/*
 * Builds a query condition that matches plugin entries whose name equals the captured name and
 * whose plugin's name equals the captured package's name.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class ScriptsLoaderProcessScriptScriptClosure(private val name: String, private val pkg: XdPlugin) :
    (FilteringContext, XdPluginEntry) -> XdSearchingNode {
    override operator fun invoke(filter: FilteringContext, entry: XdPluginEntry): XdSearchingNode {
        return with(filter) { (entry.name eq name) and (entry.plugin.name eq pkg.name) }
    }
}
