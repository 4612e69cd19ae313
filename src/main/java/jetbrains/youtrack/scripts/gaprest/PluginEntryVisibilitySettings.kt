/*
 * Adapts the shared-visibility settings to plugin entry configurations. The users and groups link
 * names are the database names of visibleToUsers and visibleToGroups, which are resolved from the
 * XdAbstractPluginEntryConfiguration entity type when each instance is built.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.persistence.user.XdUser
import jetbrains.charisma.persistence.user.XdUserGroup
import jetbrains.charisma.persistent.visibility.SharingSettings
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration

import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType

// The link names are always taken from XdAbstractPluginEntryConfiguration; the constructor arguments are not used
@SecondarySerializer
open class PluginEntryVisibilitySettings(
    usersLinkName: String = "",
    groupsLinkName: String = ""
) : SharingSettings(
    usersLinkName = XdAbstractPluginEntryConfiguration::visibleToUsers.getDBName(
        XdAbstractPluginEntryConfiguration::class.getEntityType()
    ),
    groupsLinkName = XdAbstractPluginEntryConfiguration::visibleToGroups.getDBName(
        XdAbstractPluginEntryConfiguration::class.getEntityType()
    )
) {
    /**
     * Converts the underlying entity to XdPluginEntryConfiguration on each access rather than
     * caching it.
     */
    override val xdEntity: XdPluginEntryConfiguration
        get() = entity.toXd()
}
