/*
 * Declares extension links that give a pin box a set of pinned dashboards and give a user profile
 * an optional dashboard sort order.
 */
@file:JvmName("DashboardPinExtKt")

package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.persistent.XdPinBox
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

/**
 * CLEAR removes a deleted dashboard from every pin box list, and the dashboard deletion goes
 * ahead.
 */
val XdPinBox.pinnedDashboards by xdLink0_N(XdDashboard, onTargetDelete = OnDeletePolicy.CLEAR)

/**
 * When the profile is deleted, this link is only cleared and the sort order entity is not deleted.
 */
var XdUserProfile.dashboardSortOrder by xdLink0_1(XdSortOrder, onDelete = OnDeletePolicy.CLEAR)
