/*
 * Access to a dashboard widget embedding is taken entirely from its target entity. The same
 * operation and user are passed to the security service for that entity, and its answer is
 * returned unchanged.
 */
package jetbrains.youtrack.scripts.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboardWidgetEmbedding
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class DashboardWidgetEmbeddingSecurity : PerTypeEntitySecurity<XdDashboardWidgetEmbedding> {

    override fun isAccessible(xdEntity: XdDashboardWidgetEmbedding, operation: Operation, user: XdUser): Boolean {
        // The embedding itself is never inspected, so any user who may update the target may also
        // update the embedding.
        return security.isAccessible(xdEntity.targetEntity, operation, user)
    }

    override val xdEntityType: XdEntityType<XdDashboardWidgetEmbedding>
        get() = XdDashboardWidgetEmbedding
}
