/*
 * Rebuilds a plugin's app tags by clearing them, then adding tags reported by its loaded scripting
 * objects plus a widget tag when it has widgets.
 */
package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class AppTagService {
    companion object : KLogging()

    /**
     * Clearing first drops tags from entries no longer loaded, and the set union adds each tag
     * once.
     */
    fun assignTags(plugin: XdPlugin) {
        plugin.tags.clear()

        (getPluggableObjectTags(plugin) + getWidgetTags(plugin)).forEach { plugin.tags.add(it) }
    }

    private fun getPluggableObjectTags(plugin: XdPlugin): Set<XdAppTag> {
        // Entries without a loaded scripting object, or reporting a null tag, add nothing.
        return plugin.entries.asSequence()
            .mapNotNull { loadedPluggableObjectsLocal.scriptingObjects[it] }
            .mapNotNull {
                // An object that fails to report its tag is skipped with a warning
                try {
                    it.pluggableObject.relatedAppTag
                } catch (e: Exception) {
                    logger.warn(e.message)
                    null
                }
            }.toSet()
    }

    private fun getWidgetTags(plugin: XdPlugin): Set<XdAppTag> =
        when {
            plugin.widgets.isNotEmpty() -> setOf(XdAppTag.WIDGET)
            else -> emptySet()
        }
}
