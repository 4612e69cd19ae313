/*
 * When a plugin entry is created, each project configuration of that entry's plugin gets a
 * configuration for the entry, switched off.
 */
package jetbrains.youtrack.scripts.listeners

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class PluginEntriesListener : SelfRegisteredXdListener<XdPluginEntry>() {
  override fun addedSyncBeforeConstraints(added: XdPluginEntry) {
    XdProjectPluginConfiguration.query(XdProjectPluginConfiguration::plugin eq added.plugin).toList().forEach {
      // An existing entry configuration is left untouched, so any enabled flag a project already
      // set is kept.
      if (XdPluginEntryConfiguration.query(
          (XdPluginEntryConfiguration::pluginConfiguration eq it) and
          (XdPluginEntryConfiguration::entry eq added)
        ).isEmpty) {
        it.findOrNewEntryConfiguration(added).enabled = false
      }
    }
  }
}
