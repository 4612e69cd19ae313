/*
 * REST view of a dashboard bound to a project, whose read and update rights come from that project
 * rather than from the dashboard. On update, the base fields are copied first, and the widgets are
 * replaced only when the current user may update the stored dashboard entity.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyChildren
import jetbrains.youtrack.scripts.persistent.dashboard.XdProjectDashboard

@RestInternal
class ProjectDashboard : AbstractDashboard() {
    override val xdEntity by entityDelegate<XdProjectDashboard>()

    val project: Project? by directed(Project::class.java)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        val dashboard = that as ProjectDashboard

        // Without UPDATE access this returns quietly, after the base fields are applied, and
        // leaves the widgets as stored.
        if (!security.isAccessible(xdEntity, Operation.UPDATE)) return

        applyChildren(dashboard, ProjectDashboard::widgets)
    }

    override fun isAccessible(): Boolean =
            XodusDatabase.wrap(Project::class.java, xdEntity.project.entity).canAccess()

    override fun canUpdate(): Boolean =
            XodusDatabase.wrap(Project::class.java, xdEntity.project.entity).canUpdateSettings()
}
