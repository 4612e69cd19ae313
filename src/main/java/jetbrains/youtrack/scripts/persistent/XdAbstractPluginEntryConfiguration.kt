/*
 * Abstract persistent entity for one configuration entry that belongs to a plugin configuration.
 * It is stored through TransientStoreContainer and is a child of XdAbstractPluginConfiguration,
 * listed in that parent's entryConfigurations, with an enabled flag and visibility links to user
 * groups and users.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

abstract class XdAbstractPluginEntryConfiguration(entity: Entity) : XdEntity(entity), VisibilityAware {
  companion object : XdNaturalEntityType<XdAbstractPluginEntryConfiguration>("AbstractPluginEntryConfiguration", TransientStoreContainer)

  /**
   * Parent link, paired with the parent's entryConfigurations collection.
   */
  open var pluginConfiguration: XdAbstractPluginConfiguration by xdParent(XdAbstractPluginConfiguration::entryConfigurations)

  var enabled by xdBooleanProp()

  override val visibleToGroups by xdLink0_N(XdUserGroup)

  override val visibleToUsers by xdLink0_N(XdUser)

  /**
   * Call after creating an entry: it sets the parent and starts the entry enabled.
   */
  fun init(pluginConfiguration: XdAbstractPluginConfiguration) {
    this.pluginConfiguration = pluginConfiguration
    this.enabled = true
  }

}
