/*
 * Decides which users may read, update, delete, pin, share or transfer a dashboard. Guests go
 * through a separate read-only path. For everyone else the checks run in a fixed order: owner,
 * then the ADMIN_UPDATE_APP permission, then the dashboard's user and group lists. Read operations
 * consult the read lists and all other operations consult the update lists. A listed group flagged
 * allUsersGroup grants access to every caller without checking membership. canPin reuses
 * isAccessible, while the share, transfer and read-ignoring-admin checks apply their own rules.
 */
package jetbrains.youtrack.scripts.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.any
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Component

@Component("dashboardSecurity")
class DashboardSecurity : PerTypeEntitySecurity<XdDashboard> {

    /**
     * The DELETE check on guest-owned dashboards comes before the owner and admin checks, so
     * nobody can delete a dashboard whose owner is a guest. A non-owner without ADMIN_UPDATE_APP
     * can never delete, whatever the sharing lists say.
     */
    override fun isAccessible(xdEntity: XdDashboard, operation: Operation, user: XdUser): Boolean {
        if (user.isGuest()) {
            return isAccessibleForGuest(xdEntity, operation, user)
        }
        if (operation == Operation.DELETE && xdEntity.owner.isGuest()) {
            return false
        }
        if (xdEntity.owner == user) {
            return true
        }
        if (security.hasPermission(user, Permission.ADMIN_UPDATE_APP)) {
            return true
        }
        if (operation == Operation.DELETE) {
            return false
        }
        // A dashboard with all four lists empty is private, so any caller who is not the owner or
        // an admin is refused here.
        if (xdEntity.permittedReadGroups.isEmpty && xdEntity.permittedUpdateGroups.isEmpty &&
                xdEntity.permittedReadUsers.isEmpty && xdEntity.permittedUpdateUsers.isEmpty) {
            return false
        }
        // When operation.isRead is false the update lists are used, so a user who appears only in
        // permittedReadUsers gets read access but not update access.
        val users = if (operation.isRead) xdEntity.permittedReadUsers else xdEntity.permittedUpdateUsers
        val groups = if (operation.isRead) xdEntity.permittedReadGroups else xdEntity.permittedUpdateGroups
        return when {
            users.contains(user) -> true
            // An allUsersGroup entry in the selected list grants access regardless of the user's
            // own groups.
            groups.any(XdUserGroup::allUsersGroup eq true) -> true
            groups.intersect(user.groups).isNotEmpty -> true
            else -> false
        }
    }

    /**
     * A guest may only read, and only if it owns the dashboard or is named in the read lists. The
     * read lists count a group flagged allUsersGroup, so such a group also opens the dashboard to
     * guests.
     */
    private fun isAccessibleForGuest(xdEntity: XdDashboard, operation: Operation, guest: XdUser) : Boolean {
        if (!operation.isRead) {
            return false
        }
        if (xdEntity.owner == guest) {
            return true
        }

        val groups = xdEntity.permittedReadGroups
        val users = xdEntity.permittedReadUsers

        if (groups.isEmpty && users.isEmpty) {
            return false
        }

        return when {
            users.contains(guest) -> true
            groups.any(XdUserGroup::allUsersGroup eq true) -> true
            groups.intersect(guest.groups).isNotEmpty -> true
            else -> false
        }
    }

    /**
     * Unlike isAccessible, ADMIN_UPDATE_APP grants read here only on guest-owned dashboards. Other
     * dashboards still need ownership or a read-list entry, and the caller's guest status is not
     * checked.
     */
    fun canReadIgnoreSuperAdmin(xdEntity: XdDashboard, user: XdUser = loggedInUser): Boolean {
        if (xdEntity.owner == user) {
            return true
        }
        if (security.hasPermission(user, Permission.ADMIN_UPDATE_APP) && xdEntity.owner.isGuest()) {
            return true
        }
        if (xdEntity.permittedReadUsers.isEmpty && xdEntity.permittedReadGroups.isEmpty) {
            return false
        }

        val groups = xdEntity.permittedReadGroups
        val users = xdEntity.permittedReadUsers

        return when {
            users.contains(user) -> true
            groups.any(XdUserGroup::allUsersGroup eq true) -> true
            groups.intersect(user.groups).isNotEmpty -> true
            else -> false
        }
    }

    /**
     * Guests are refused even when isAccessible would let them read the dashboard.
     */
    fun canPin(xdEntity: XdDashboard, user: XdUser = loggedInUser): Boolean {
        if (user.isGuest()) {
            return false
        }
        return isAccessible(xdEntity, Operation.READ, user)
    }

    /**
     * The admin check runs before the guest-owner check, so admins may share guest-owned
     * dashboards while everyone else may not. Non-admins also need SHARE_WATCH_FOLDER plus
     * ownership or an update-list entry.
     */
    fun canShareDashboard(xdEntity: XdDashboard, user: XdUser = loggedInUser): Boolean {
        if (security.hasPermission(user, Permission.ADMIN_UPDATE_APP)) {
            return true
        }
        if (xdEntity.owner.isGuest()) {
            return false
        }
        if (!security.hasPermission(user, Permission.SHARE_WATCH_FOLDER)) {
            return false
        }
        if (xdEntity.owner == user) {
            return true
        }
        val groups = xdEntity.permittedUpdateGroups
        val users = xdEntity.permittedUpdateUsers
        return when {
            users.contains(user) -> true
            groups.any(XdUserGroup::allUsersGroup eq true) -> true
            groups.intersect(user.groups).isNotEmpty -> true
            else -> false
        }
    }

    /**
     * The guest-owner check comes first here, so even admins cannot transfer a guest-owned
     * dashboard. Otherwise a non-admin needs SHARE_WATCH_FOLDER and must be the owner.
     */
    fun canTransferDashboard(xdEntity: XdDashboard, user: XdUser = loggedInUser): Boolean {
        if (xdEntity.owner.isGuest()) {
            return false
        }
        if (security.hasPermission(user, Permission.ADMIN_UPDATE_APP)) {
            return true
        }
        if (!security.hasPermission(user, Permission.SHARE_WATCH_FOLDER)) {
            return false
        }
        return xdEntity.owner == user
    }

    override val xdEntityType: XdEntityType<XdDashboard>
        get() = XdDashboard.Companion
}
