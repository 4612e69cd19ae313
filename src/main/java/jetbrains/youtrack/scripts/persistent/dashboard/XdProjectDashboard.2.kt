package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

val XdProject.dashboard: XdProjectDashboard?
    get() = XdProjectDashboard.query(XdProjectDashboard::project eq this).firstOrNull()
