/*
 * Wraps a stored XdDashboard for the REST layer, exposing its name, owner, uuid, pinned flag and
 * two sharing-settings objects, and reporting the logged-in user's edit, share and transfer rights
 * through the security services. updateFrom copies the fields an incoming Dashboard supplies onto
 * the stored entity, then inspects the entity's pending link changes and throws when the current
 * user may not make them. Owner changes are checked and applied last. A dashboard can be located
 * by uuid instead of id through customFind and providesCustomId.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.CustomFindableDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyChildren
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import jetbrains.youtrack.scripts.security.dashboardSecurity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import kotlin.reflect.KProperty

@RestInternal
open class Dashboard : AbstractDashboard(), CustomFindableDatabaseEntity<Dashboard> {

    override val xdEntity: XdDashboard by entityDelegate()

    var name by string()

    var owner by directed(User::class.java)

    var uuid by string()

    /**
     * Pinned state is not a plain field: reads and writes are routed to the entity's isPinned and
     * setPinned methods.
     */
    var pinned: Boolean by delegate {
        object : PropertyDelegate<Dashboard, Boolean>() {
            override fun getValue(thisRef: Dashboard, property: KProperty<*>): Boolean {
                return this@Dashboard.xdEntity.isPinned()
            }

            override fun setValue(thisRef: Dashboard, property: KProperty<*>, value: Boolean) {
                this@Dashboard.xdEntity.setPinned(value)
            }
        }
    }

    /**
     * Built by closure objects over this dashboard; updateFrom edits these objects through their
     * own updateFrom rather than replacing them.
     */
    val readSharingSettings: DashboardSharingSettings by editableDelegate { DashboardReadSharingSettingsClosure2(this@Dashboard).invoke() }

    val updateSharingSettings: DashboardSharingSettings by editableDelegate { DashboardUpdateSharingSettingsClosure2(this@Dashboard).invoke() }

    val canEdit: Boolean
        get() = security.isAccessible(xdEntity, Operation.UPDATE)

    val canShare: Boolean
        get() = dashboardSecurity.canShareDashboard(xdEntity, loggedInUser)

    val canTransfer: Boolean
        get() = dashboardSecurity.canTransferDashboard(xdEntity, loggedInUser)

    override fun isAccessible() = security.isAccessible(xdEntity, Operation.READ)

    override fun canUpdate() = security.isAccessible(xdEntity, Operation.UPDATE)

    override fun canDelete() = security.isAccessible(xdEntity, Operation.DELETE)

    /**
     * Fields and sharing settings are applied before the assertions because those checks rely on
     * hasChanges, which only sees what has already been written to the entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        that as Dashboard

        apply(that, Dashboard::name)
        apply(that, Dashboard::pinned)
        applyChildren(that, Dashboard::readSharingSettings)
        if (that.provides(Dashboard::updateSharingSettings)) {
            updateSharingSettings.updateFrom(that.updateSharingSettings)
        }
        if (that.provides(Dashboard::readSharingSettings)) {
            readSharingSettings.updateFrom(that.readSharingSettings)
        }

        assertSharingPermitted()
        assertGuestDashboardNotReshared()

        // Changing the owner is a transfer: it needs permission and a non-guest new owner
        if (that.provides(Dashboard::owner)) {
            // Both owners are resolved to persistent users so they compare as entities; if current
            // owner A meets an incoming null owner, they differ and the transfer check runs.
            val currentDashboardOwner = owner?.find(User::class.java)?.xdEntity
            val newDashboardOwner = that.owner?.find(User::class.java)?.xdEntity

            if (currentDashboardOwner != newDashboardOwner) {
                if (!dashboardSecurity.canTransferDashboard(xdEntity)) {
                    throw ForbiddenException(localizer.localizedMsg("Dashboard.You_don't_have_the_permissions_to_share_the_dashboard"))
                }

                val newOwner = that.owner?.find(User::class.java)
                // Comparing with true lets a null new owner pass this check, so only a resolved
                // guest user is rejected.
                if (newOwner?.guest == true) {
                    throw BadRequestException(localizer.localizedMsg("Dashboard.Guest_cant_be_dashboard_owner"))
                }
                applyLink(that, Dashboard::owner)
            }
        }
    }

    /**
     * A pending change to any of the four user or group links counts as sharing, so removing a
     * permitted user needs share permission just like adding one.
     */
    private fun assertSharingPermitted() {
        val sharingFields = listOf(XdDashboard::permittedReadUsers,
                XdDashboard::permittedUpdateUsers,
                XdDashboard::permittedReadGroups,
                XdDashboard::permittedUpdateGroups)
        val needSharing = sharingFields.any { xdEntity.hasChanges(it) }
        if (needSharing && !dashboardSecurity.canShareDashboard(xdEntity)) {
            throw ForbiddenException(localizer.localizedMsg("Dashboard.You_don't_have_the_permissions_to_share_the_dashboard"))
        }
    }

    /**
     * For a guest-owned dashboard, only changes to update access are limited to holders of
     * ADMIN_UPDATE_APP; read-access changes are left to assertSharingPermitted.
     */
    private fun assertGuestDashboardNotReshared() {
        if (!xdEntity.owner.isGuest) {
            return
        }
        if (!xdEntity.hasChanges(XdDashboard::permittedUpdateGroups) &&
                !xdEntity.hasChanges(XdDashboard::permittedUpdateUsers)) {
            return
        }
        if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
            throw ForbiddenException(localizer.localizedMsg("Dashboard.Only_admin_can_share_the_guest_dashboard"))
        }
    }

    /**
     * Returns the first stored dashboard whose uuid equals this one's, or null when none matches.
     */
    override fun customFind(): XdEntity? = XdDashboard.query(XdDashboard::uuid eq uuid).firstOrNull()

    /**
     * The uuid lookup is used only when no id is supplied and a non-null uuid is, so a supplied id
     * always wins.
     */
    override fun providesCustomId() = !provides(Dashboard::id) && provides(Dashboard::uuid)
            && uuid != null
}
