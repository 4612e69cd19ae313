/*
 * Exposes a "pin" sub-resource of a dashboard. Invoking it first runs assertAccess on
 * dashboardSecurity.canPin for the dashboard's entity, and only then builds a singleton resource.
 * That resource's apply writes at most the pinned flag onto the dashboard and returns that
 * dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.scripts.security.dashboardSecurity

import org.springframework.stereotype.Component

@Component
class DashboardPinResource : PluginResource<Dashboard> {
    override val path: String = "pin"

    override fun invoke(item: Dashboard): Any {
        assertAccess(dashboardSecurity.canPin(item.xdEntity))

        return object : SingletonRootEntityResource<Dashboard> {
            override val baseType = Dashboard::class

            override fun doGet() = null

            override fun doApply(entity: Dashboard): Dashboard {
                // Pinned is copied only when the submitted entity provides it, so a body without
                // that field leaves the stored flag as it is.
                if (entity.provides(Dashboard::pinned)) {
                    apply(item, entity, Dashboard::pinned)
                }

                return item
            }
        }
    }
}
