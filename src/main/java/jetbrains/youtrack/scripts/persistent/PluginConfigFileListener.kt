/*
 * Stamps a plugin config file and its plugin with the update time and user whenever the file's
 * content changes.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class PluginConfigFileListener : SelfRegisteredXdListener<XdPluginConfigFile>() {
    override fun updatedSyncBeforeConstraints(old: XdPluginConfigFile, current: XdPluginConfigFile) {
        if (old hasChanges XdPluginConfigFile::content) {
            // With no logged-in user, nothing is stamped. The time is read once, so the file and
            // its plugin get the same value.
            loggedInUserOrNull?.let { user ->
                val time = System.currentTimeMillis()
                current.updated = time
                current.updatedBy = user
                current.plugin.resetUpdatedDate(time, user)
            }
        }

    }
}
