/*
 * Models the notification channel tied to a plugin configuration. findOrNew reuses or creates the
 * channel for a configuration, and the channel takes its name from that configuration's plugin.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.persistent.XdChannel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

@ApiJsDocIgnore
open class XdPluginChannel(entity: Entity) : XdChannel(entity) {

  companion object : XdNaturalEntityType<XdPluginChannel>("PluginChannel", TransientStoreContainer) {
    fun findOrNew(configuration: XdPluginConfiguration): XdPluginChannel {
      return findOrNew {
        this.configuration = configuration
      }
    }
  }

  /**
   * Deleting the configuration cascades to this channel, while deleting the channel only clears
   * the link.
   */
  var configuration by xdLink1(XdPluginConfiguration, null, null, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE)

  override val type: String
    get() = "App"

  override val name: String
    get() = configuration.plugin.name
}
