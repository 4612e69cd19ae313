/*
 * Writes audit log messages when an individual script (XdPluginEntry) is created, updated or
 * removed, using the same base audit listener as script packages.
 */
package jetbrains.youtrack.scripts.listeners

import jetbrains.youtrack.core.app.XdPluginEntry
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class ScriptsAuditListener: BaseScriptAuditListener<XdPluginEntry>(XdPluginEntry) {

    override fun addedSync(added: XdPluginEntry) {
        log { "Script [${added.name}] created." }
    }

    /**
     * Name and script changes are checked separately, so one update can log two messages. Other
     * changes log nothing.
     */
    override fun updatedSync(old: XdPluginEntry, current: XdPluginEntry) {
        if (old.hasChanges(XdPluginEntry::name)) {
            log { "Script [${old.name}] renamed to [${current.name}]" }
        }
        if (old.hasChanges(XdPluginEntry::script)) {
            // Uses the current name, so a script renamed in the same update is reported under its
            // new name.
            log { "Script [${current.name}] script updated" }
        }
    }

    override fun removedSync(removed: XdPluginEntry) {
        log { "Script [${removed.name}] removed" }
    }
}
