/*
 * Writes audit log messages when a script package (XdPlugin) is created, renamed or removed, by
 * overriding the added, updated and removed sync hooks of the base audit listener.
 */
package jetbrains.youtrack.scripts.listeners

import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class ScriptPackageAuditListener: BaseScriptAuditListener<XdPlugin>(XdPlugin) {

    override fun addedSync(added: XdPlugin) {
        // The autoAttached word appears only for auto-attached packages, e.g. "New autoAttached
        // script package [x] created".
        log { "New${if (added.autoAttach) " autoAttached" else ""} script package [${added.name}] created" }
    }

    override fun updatedSync(old: XdPlugin, current: XdPlugin) {
        // Updates that keep the name produce no entry. A rename also records the package's
        // updatedBy value.
        if (old.hasChanges(XdPlugin::name)) {
            log { "Script package [${old.name}]  renamed to [${current.name}] by ${current.updatedBy}" }
        }
    }

    override fun removedSync(removed: XdPlugin) {
        log { "Script package [${removed.name}] removed" }
    }
}
