/*
 * Fills a plugin entry with the captured name and script body and adds it to the package's
 * entries. It then passes the entry and update time to the loader's scriptModified.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry

internal class ScriptsLoaderProcessScriptNewOrUpdatedClosure(
    private val name: String,
    private val scriptBody: String,
    private val pkg: XdPlugin,
    private val scriptsLoader: ScriptsLoader,
    private val updated: Long
) : (XdPluginEntry) -> Unit {
    override fun invoke(entry: XdPluginEntry) {
        entry.name = name
        entry.script = scriptBody
        pkg.entries.add(entry)
        scriptsLoader.scriptModified(entry, updated)
    }
}
