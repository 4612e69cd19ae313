/*
 * Exposes a project's dashboard as a singleton sub-resource under the "dashboard" path. Access to
 * the project is checked once, when the resource is created. Reads look up the stored dashboard
 * whose project matches this one, and writes need the project's settings-update right.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.persistent.dashboard.XdProjectDashboard

import kotlin.reflect.KClass

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
class ProjectDashboardPluginResource : PluginResource<Project> {
    override val path = "dashboard"

    override fun invoke(item: Project): Any {
        assertAccess(item.canAccess())

        return object : SingletonRootEntityResource<ProjectDashboard>, DelegateBasedSubResourceGetter<ProjectDashboard> {
            override val baseType: KClass<ProjectDashboard> = ProjectDashboard::class

            override fun doGet(): ProjectDashboard? {
                // Only the first matching dashboard is used, and when the project has none the
                // getter returns null.
                val dashboard = XdProjectDashboard.query(XdProjectDashboard::project eq item.xdEntity).firstOrNull()
                return dashboard?.let { XodusDatabase.wrap(ProjectDashboard::class.java, it.entity) }
            }

            // Updates are gated by the project's settings rights, the same check as
            // ProjectDashboard.canUpdate.
            override fun assertUpdateAccess() {
                item.assertUpdateSettingsAccess()
            }
        }
    }
}
