/*
 * A plugin channel allows an operation only when that operation is a read and the channel's
 * configuration is accessible for the same operation and user. Every other operation is refused
 * here without consulting the configuration.
 */
package jetbrains.youtrack.scripts.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.scripts.persistent.XdPluginChannel
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class PluginChannelSecurity : PerTypeEntitySecurity<XdPluginChannel> {

    override fun isAccessible(xdEntity: XdPluginChannel, operation: Operation, user: XdUser): Boolean {
        // Only read operations reach the configuration check, so writes are denied even to users
        // who could update the configuration itself.
        if (operation.isRead) {
            return xdEntity.configuration.isAccessible(operation, user)
        }
        return false
    }

    override val xdEntityType: XdEntityType<XdPluginChannel>
        get() = XdPluginChannel
}
