/*
 * A Spring service that listens to plugin entries and may reset the owning plugin's minimal API
 * version. This happens when an entry is added or when its script changes. Both hooks run before
 * constraints are checked and share the update method.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
open class ScriptApiVersionListener : SelfRegisteredXdListener<XdPluginEntry>() {

    override fun addedSyncBeforeConstraints(added: XdPluginEntry) {
        update(added.plugin)
    }

    override fun updatedSyncBeforeConstraints(old: XdPluginEntry, current: XdPluginEntry) {
        if (current.hasChanges(XdPluginEntry::script)) {
            update(current.plugin)
        }
    }

    private fun update(pkg: XdPlugin) {
        // The reset happens only for a stored, non-custom, compatible plugin whose minimal API
        // version has no pending change, so an explicit edit to that version is kept.
        if (!pkg.isNew && !pkg.isCustom && !pkg.hasChanges(XdPlugin::minimalApiVersion) && pkg.isCompatible) {
            pkg.resetMinimalApiVersion()
        }
    }
}
