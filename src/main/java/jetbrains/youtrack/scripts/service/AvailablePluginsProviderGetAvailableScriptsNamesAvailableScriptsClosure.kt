package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.query.toList

internal class AvailablePluginsProviderGetAvailableScriptsNamesAvailableScriptsClosure(private val sep: String) : (XdPlugin) -> List<String> {
    // Script name is the plugin name with path separators normalized to sep, followed by the entry name
    override fun invoke(plugin: XdPlugin) = plugin.entries.toList().map { entry ->
        with(plugin) {
            // With sep "/", name "@org\pkg" and entry "main.js" give "@org/pkg/main.js".
            name.replace("\\", sep).replace("/", sep) + sep + entry.name
        }
    }
}
