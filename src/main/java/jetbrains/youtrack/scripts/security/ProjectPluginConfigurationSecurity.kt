/*
 * Grants access to a project's app configuration based on the user's access to that project. Any
 * read-type operation is checked as READ_BASIC on the project. Every other operation, including
 * delete, is checked as UPDATE, so only users who can update the project can change or remove its
 * configuration.
 */
package jetbrains.youtrack.scripts.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.persistent.security.projectSecurity
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

import kotlinx.dnq.XdEntityType

import org.springframework.stereotype.Component

@Component
class ProjectPluginConfigurationSecurity : PerTypeEntitySecurity<XdProjectPluginConfiguration> {
    override fun isAccessible(xdEntity: XdProjectPluginConfiguration, operation: Operation, user: XdUser): Boolean {
        return projectSecurity.isAccessible(xdEntity.project, if (operation.isRead) Operation.READ_BASIC else Operation.UPDATE, user)
    }

    override val xdEntityType: XdEntityType<XdProjectPluginConfiguration> get() = XdProjectPluginConfiguration.Companion
}
