/*
 * Gives entities holding user and group restriction lists a single visibility check.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty

interface VisibilityAware {
    val entity: Entity
    val visibleToUsers: XdMutableQuery<XdUser>
    val visibleToGroups: XdMutableQuery<XdUserGroup>

    /**
     * If both lists are empty, everyone can see the entity. Otherwise a user sees it when listed
     * directly, or when any of their groups, not counting all-user groups, is listed. The check
     * defaults to the logged-in user.
     */
    fun isVisibleTo(user: XdUser = loggedInUser) = if (visibleToUsers.isEmpty && visibleToGroups.isEmpty) {
        true
    } else if (user in visibleToUsers) {
        true
    } else {
        visibleToGroups.intersect(user.userGroupsExcludingAllUserGroups).isNotEmpty
    }

}
