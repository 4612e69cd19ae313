package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard

import kotlinx.dnq.util.getDBName

// Wraps the dashboard entity as sharing settings bound to the read permission links
internal class DashboardReadSharingSettingsClosure2(private val dashboard: Dashboard) : () -> DashboardSharingSettings {
    /**
     * The users link name goes before the groups link name, matching
     * DashboardSharingSettings(usersLinkName, groupsLinkName).
     */
    override fun invoke(): DashboardSharingSettings = XodusDatabase.wrap(
        DashboardSharingSettings::class,
        dashboard.entity,
        XdDashboard::permittedReadUsers.getDBName(),
        XdDashboard::permittedReadGroups.getDBName()
    )
}
