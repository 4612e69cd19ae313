/*
 * Keeps the loaded-scripts registry in step with project-level plugin entry configurations.
 * Creating an enabled entry attaches its script to the project, deleting one detaches it, and an
 * update that flips the enabled flag replays the matching add or remove. Entries whose
 * configuration is not project-scoped are ignored.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class ScriptUsageListener : BaseWorkflowEntityListener<XdPluginEntryConfiguration>(XdPluginEntryConfiguration) {

    override fun added(added: XdPluginEntryConfiguration) {
        // A safe cast plus an early return skips global or other non-project configurations.
        val projectPluginConfiguration = (added.pluginConfiguration as? XdProjectPluginConfiguration) ?: return
        if (projectPluginConfiguration.enabled) {
            loadedPluggableObjectsLocal.scriptAttached(added.entry, projectPluginConfiguration.project)
        }
    }

    override fun removed(removed: XdPluginEntryConfiguration) {
        val projectPluginConfiguration = (removed.pluginConfiguration as? XdProjectPluginConfiguration) ?: return
        loadedPluggableObjectsLocal.scriptDetached(removed.entry, projectPluginConfiguration.project)
    }

    override fun updated(old: XdPluginEntryConfiguration, current: XdPluginEntryConfiguration) {
        // Updates that leave enabled unchanged do nothing. Disabling detaches using the old entry
        // and project.
        if (old.hasChanges(XdPluginEntryConfiguration::enabled) && !current.enabled) {
            removed(old)
        } else if (old.hasChanges(XdPluginEntryConfiguration::enabled) && current.enabled) {
            added(current)
        }
    }

}
