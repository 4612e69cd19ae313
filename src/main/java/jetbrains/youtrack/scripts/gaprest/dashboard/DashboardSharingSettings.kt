/*
 * Sharing settings tied to a dashboard and marked as a secondary serializer. The users and groups
 * link names choose which permission links the settings cover; the read and update wrappers pass
 * the names of the matching XdDashboard links.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.visibility.SharingSettings
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard

@SecondarySerializer
open class DashboardSharingSettings(usersLinkName: String = "", groupsLinkName: String = "") : SharingSettings(usersLinkName, groupsLinkName) {
    override val xdEntity by entityDelegate<XdDashboard>()

    /**
     * Changing these settings is allowed exactly when security grants UPDATE on the dashboard
     * entity.
     */
    override fun canUpdate() = security.isAccessible(xdEntity, Operation.UPDATE)
}
