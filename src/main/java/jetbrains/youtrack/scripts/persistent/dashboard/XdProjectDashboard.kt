/*
 * Stores a dashboard tied to a single project, and lets a project look up its own dashboard.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1

open class XdProjectDashboard(entity: Entity) : XdAbstractDashboard(entity) {
    /**
     * Deleting the dashboard only clears this link and leaves the project in place. Deleting the
     * project deletes the dashboard with it.
     */
    var project by xdLink1(XdProject, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdProjectDashboard>("ProjectDashboard", TransientStoreContainer) {
        fun new(project: XdProject, init: XdProjectDashboard.() -> Unit = {}): XdProjectDashboard {
            return new {
                this.project = project
                init()
            }
        }
    }
}

/**
 * Queries dashboards whose project link points at this project and returns the first match, or
 * null if there is none.
 */
val XdProject.dashboard: XdProjectDashboard?
    get() = XdProjectDashboard.query(XdProjectDashboard::project eq this).firstOrNull()
