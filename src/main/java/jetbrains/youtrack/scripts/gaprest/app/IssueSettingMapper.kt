/*
 * Turns an issue into a settings property map, hiding the summary from users who cannot access the
 * issue.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component
class IssueSettingMapper : EntitySettingMapper {
    override val entityType: String
        get() = XdIssue.entityType

    override fun map(entity: XdEntity): Map<String, Any?> {
        // The cast assumes callers pass only XdIssue instances, matching entityType; any other
        // entity type throws ClassCastException.
        val issue = XodusDatabase.wrap(Issue::class.java, (entity as XdIssue).entity)
        if (issue.canAccess()) {
            return toMap(issue, Issue::`$type`, Issue::id, Issue::idReadable, Issue::summary)
        }
        return toMap(issue, Issue::`$type`, Issue::id, Issue::idReadable)
    }
}
