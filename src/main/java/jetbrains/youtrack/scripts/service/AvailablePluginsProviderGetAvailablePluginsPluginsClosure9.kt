/*
 * Keeps a plugin when the filter does not require tags, or when the plugin has at least one tag.
 */
package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.query.isNotEmpty

internal class AvailablePluginsProviderGetAvailablePluginsPluginsClosure9(private val filter: PluginsFilter) : (XdPlugin) -> Boolean {
    override fun invoke(it: XdPlugin) = !filter.hasTags || it.tags.isNotEmpty()
}
