/*
 * Keeps dashboard access lists consistent when user groups merge: on each dashboard whose read or
 * update group set holds the source group, that group is swapped for the target. Deleting a group
 * needs no work here, and hasUsages reports whether any dashboard still names a group.
 */
package jetbrains.youtrack.scripts.listeners

import jetbrains.youtrack.api.user.UserGroupMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class DashboardGroupMergeHandler : UserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        // Read and update sets go through separate passes, so a dashboard that lists the group in
        // both sets has it replaced in both.
        XdDashboard.query(XdDashboard::permittedReadGroups.contains(from)).asIterable().forEach {
            it.permittedReadGroups.remove(from)
            it.permittedReadGroups.add(to)
        }
        XdDashboard.query(XdDashboard::permittedUpdateGroups.contains(from)).asIterable().forEach {
            it.permittedUpdateGroups.remove(from)
            it.permittedUpdateGroups.add(to)
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        // nothing to do
    }

    /**
     * True if at least one dashboard holds the group in either set.
     */
    override fun hasUsages(group: XdUserGroup): Boolean {
        return XdDashboard.query(
            XdDashboard::permittedReadGroups.contains(group) or
                    XdDashboard::permittedUpdateGroups.contains(group)
        ).isNotEmpty
    }

}
