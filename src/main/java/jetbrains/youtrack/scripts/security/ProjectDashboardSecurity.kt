/*
 * Grants access to a project dashboard exactly when the user has the matching access to its
 * project. A READ request is checked against the project as READ_BASIC, so basic project
 * visibility is enough to read it; every other operation is passed through unchanged.
 */
package jetbrains.youtrack.scripts.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.scripts.persistent.dashboard.XdProjectDashboard

import kotlinx.dnq.XdEntityType

import org.springframework.stereotype.Component

@Component
class ProjectDashboardSecurity : PerTypeEntitySecurity<XdProjectDashboard> {
    override fun isAccessible(xdEntity: XdProjectDashboard, operation: Operation, user: XdUser): Boolean {
        return xdEntity.project
            .isAccessible(if (operation == Operation.READ) Operation.READ_BASIC else operation, user)
    }

    override val xdEntityType: XdEntityType<XdProjectDashboard> get() = XdProjectDashboard.Companion
}
