// Stand-in for the host server's access rules of projects, issues and tags (jetbrains.youtrack.persistent.security).
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

/** Reading a project needs READ_PROJECT in it, changing it UPDATE_PROJECT. */
class ProjectSecurity {
    fun isAccessible(project: XdProject, operation: Operation, user: XdUser): Boolean =
        security.hasPermission(user, if (operation.isRead) Permission.READ_PROJECT else Permission.UPDATE_PROJECT, project)
}

/**
 * Reading an issue needs READ_ISSUE in its project and, when the issue is visible to some groups or users only,
 * being one of them (or its reporter); a draft is visible to its owner only. Changing it needs UPDATE_ISSUE.
 */
class IssueSecurity {
    fun isAccessible(issue: XdIssue, operation: Operation, user: XdUser): Boolean {
        if (issue.isDraft && issue.draftOwner != null && issue.draftOwner != user && !user.isRoot) return false
        return if (operation.isRead) canReadIgnoreDraft(issue, user)
        else security.hasPermission(user, Permission.UPDATE_ISSUE, issue.project) && canReadIgnoreDraft(issue, user)
    }

    fun canReadIgnoreDraft(issue: XdIssue, user: XdUser): Boolean =
        security.hasPermission(user, Permission.READ_ISSUE, issue.project) &&
            isVisible(issue.permittedGroup, issue.permittedUser, issue.reporter, user)

    /** Whether an item visible to [groups] and [users] only (to all when both are empty) is visible to [user]. */
    fun isVisible(groups: XdQuery<XdUserGroup>, users: XdQuery<XdUser>, author: XdUser?, user: XdUser): Boolean {
        if (groups.isEmpty() && users.isEmpty()) return true
        if (user.isRoot || user == author || users.contains(user)) return true
        val userGroups = user.groups.toList()
        return groups.asSequence().any { it in userGroups }
    }
}

/** A tag is readable by its owner and by the members of the groups it is shared with. */
class TagSecurity {
    /** The tags of [tags] that [user] may read but does not own. */
    fun filterReadAccessibleNotOwn(tags: XdQuery<XdIssueTag>, user: XdUser): XdQuery<XdIssueTag> {
        val userGroups = user.groups.toList()
        return tags.filter { tag -> (tag.owner ne user) and (tag.readers containsIn userGroups) }
    }
}

val projectSecurity = ProjectSecurity()

val issueSecurity = IssueSecurity()

val tagSecurity = TagSecurity()
