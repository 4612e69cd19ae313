/*
 * Reassigns dashboard sharing and ownership when a user is merged into another or deleted with a
 * successor. userDeleted passes straight to userMerged. That method first replaces the departing
 * user with the successor in every dashboard's read and update user lists. It then gives the
 * departing user's dashboards to the successor when the successor has admin update permission or
 * the dashboard is shared with them. A guest successor stops the whole transfer.
 */
package jetbrains.youtrack.scripts.listeners

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard

import kotlinx.dnq.query.any
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

import mu.KLogging

import org.springframework.stereotype.Component

/**
 * Moves dashboard sharing from a merged or deleted user to the successor and
 * hands over ownership of the user's dashboards when the successor is an admin
 * or the dashboard is shared with the successor.
 */
@Component
class DashboardUserMergeHandler : UserMergeHandler {

  companion object : KLogging()

  override val priority: Int = 10000

  override fun userMerged(from: XdUser, into: XdUser) {
    if (into.isGuest) {
      logger.warn { "Dashboards ownership and dashboard sharing permissions can't be transferred to guest after the '${from.login}' user deletion/merging" }
      return
    }

    // The sharing swap must run before the ownership step. A dashboard that listed the departing
    // user now lists the successor, so sharedWith below counts it as shared.
    XdDashboard.query(XdDashboard::permittedReadUsers contains from).asIterable().forEach { board ->
      board.permittedReadUsers.remove(from)
      board.permittedReadUsers.add(into)
    }
    XdDashboard.query(XdDashboard::permittedUpdateUsers contains from).asIterable().forEach { board ->
      board.permittedUpdateUsers.remove(from)
      board.permittedUpdateUsers.add(into)
    }

    val successorIsAdmin = security.hasPermission(into, Permission.ADMIN_UPDATE_APP)
    XdDashboard.query(XdDashboard::owner eq from).asSequence().filter {
      successorIsAdmin || it.sharedWith(into)
    }.forEach {
      it.owner = into
      // These removals also clear entries that the swap above just added for the new owner.
      it.permittedReadUsers.remove(into)
      it.permittedUpdateUsers.remove(into)
    }

  }

  override fun userDeleted(deleted: XdUser, successor: XdUser) {
    userMerged(deleted, successor)
  }

  /**
   * Returns true when the user is listed directly, when any shared group is the all-users group,
   * or when the user belongs to a shared group. A dashboard with no users or groups at all returns
   * false early.
   */
  private fun XdDashboard.sharedWith(user: XdUser): Boolean {
    if (
      permittedReadGroups.isEmpty &&
      permittedUpdateGroups.isEmpty &&
      permittedReadUsers.isEmpty &&
      permittedUpdateUsers.isEmpty
    ) {
      return false
    }

    val users = permittedReadUsers union permittedUpdateUsers
    val groups = permittedReadGroups union permittedUpdateGroups

    if (!users.contains(user)
      && !groups.any(XdUserGroup::allUsersGroup eq true)
      && !(groups intersect user.groups).isNotEmpty
    ) {
      return false
    }
    return true
  }
}
