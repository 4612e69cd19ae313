/*
 * When a plugin entity is added, this listener runs before constraints are checked and creates
 * that plugin's global configuration. It skips the plugin if a configuration referring to it
 * already exists, so it adds at most one.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class InitGlobalConfigListener : SelfRegisteredXdListener<XdPlugin>() {
    override fun addedSyncBeforeConstraints(added: XdPlugin) {
        with (XdGlobalPluginConfiguration) {
            if (query(XdGlobalPluginConfiguration::plugin eq added).isEmpty) {
                new(added)
            }
        }
    }
}
