/*
 * Serves the REST API for dashboards: listing them, looking one up, and blocking guests from
 * changing them. filterAll starts from dashboards the logged-in user owns or that have any read
 * group or read user. For administrators it adds guest-owned dashboards, then narrows by name and
 * splits the result into pinned and unpinned parts using the user's pin box. The private applySort
 * joins the parts, pinned first, and each dashboard is then read-checked and converted.
 * getElementById tries a uuid match before deferring to the base lookup.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import javax.annotation.Resource
import javax.ws.rs.ForbiddenException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.plugin.PluggableResource
import jetbrains.charisma.service.userService
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.gap.resource.get
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.toKt
import jetbrains.youtrack.persistent.pinBox
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.pinnedDashboards
import jetbrains.youtrack.scripts.security.dashboardSecurity

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.union
import kotlinx.dnq.query.contains

import org.springframework.stereotype.Component

/**
 * Resource that provides REST API for `dashboards`.
 */
@Resource
@Path("dashboards")
@Component
class DashboardsResource : PluggableResource<Dashboard>(
    gapStoreProvider,
    XdDashboard,
    defaultSecurityFilter) {

    /**
     * Injected per request by JAX-RS; filterAll reads the pinned and sort query parameters from
     * it.
     */
    @Context
    private lateinit var args: UriInfo

    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        // An absent parameter gives null, so both parts are returned; "TRUE" lowercases to true;
        // any other value, such as "yes", gives false.
        val isPinned = args.queryParameters["pinned"]?.firstOrNull()?.lowercase()?.toBoolean()

        // Only the exact value "true" turns on sorting by name.
        val isSorted = args["sort"] == "true"

        // Any dashboard with a read group or read user matches here, even one this user may not
        // read; such dashboards are dropped by the read check at the end.
        var dashboards: XdQuery<XdDashboard> = XdDashboard.query(
            XdDashboard::owner eq loggedInUser or XdDashboard::permittedReadGroups.isNotEmpty or
                    XdDashboard::permittedReadUsers.isNotEmpty
        )

        // Administrators also see dashboards owned by the guest user
        if (security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
            val dashboardFromMainGroup = XdDashboard.filter {
                dashboard -> dashboard.owner eq userService.guest
            }
            dashboards = dashboards.union(dashboardFromMainGroup)
        }

        val queryParam = query
        if (!queryParam.isNullOrEmpty()) {
            // Case-insensitive substring match on the name, applied after the admin union, so it
            // also narrows guest-owned dashboards.
            dashboards = dashboards.query(XdDashboard::name.contains(queryParam, true))
        }

        // A user without a pin box has nothing pinned, so every match lands in the unpinned part.
        val pinnedDashboards = loggedInUser.pinBox?.pinnedDashboards ?: XdDashboard.emptyQuery()

        // A null part means it is skipped: pinned=true yields only pinned matches, false only
        // unpinned ones, and an absent parameter yields both.
        val (pinned: XdQuery<XdDashboard>?, unPinned: XdQuery<XdDashboard>?) = when (isPinned) {
            true -> pinnedDashboards.intersect(dashboards) to null
            false -> null to dashboards.exclude(pinnedDashboards)
            null -> pinnedDashboards.intersect(dashboards) to dashboards.exclude(pinnedDashboards)
        }

        return applySort(pinned, unPinned, isSorted).filter { dashboardSecurity.canReadIgnoreSuperAdmin(it) }.map { it.toKt() }
    }

    @POST
    @Path("dashboardSortOrder")
    fun applySort(order: DashboardSortOrder) =
        DashboardSortOrder().also { it.updateFrom(order) }

    private fun applySort(
        pinnedDashboards: XdQuery<XdDashboard>?, unPinnedDashboards: XdQuery<XdDashboard>?, isSorted: Boolean
    ): Sequence<XdDashboard> {
        // Sorting happens within each part, so a pinned "Zeta" still comes before an unpinned
        // "Alpha".
        return if (!isSorted) {
            ((pinnedDashboards?.asSequence()) ?: emptySequence()) +
                    (unPinnedDashboards?.asSequence() ?: emptySequence())
        } else {
            ((pinnedDashboards?.sortedBy(XdDashboard::name)?.asSequence()) ?: emptySequence()) +
                    ((unPinnedDashboards?.sortedBy(XdDashboard::name)?.asSequence()) ?: emptySequence())
        }
    }

    /**
     * A uuid match that fails canAccess raises elementNotFound, not a permission error, and the
     * base lookup is not tried.
     */
    override fun getElementById(id: String): Any {
        val dashboardByUuid = XdDashboard.query(XdDashboard::uuid eq id).firstOrNull()

        if (dashboardByUuid != null) {
            val dashboard = dashboardByUuid.toKt() as Dashboard
            if (dashboard.canAccess()) {
                return getElementResource(dashboard)
            }
            throw elementNotFound(id)
        }

        return super.getElementById(id)
    }

    /**
     * Guests get 403 here; other users pass without any further check in this method.
     */
    override fun assertUpdateAccess() {
        if (loggedInUser.isGuest) {
            throw ForbiddenException("Guest can't create a dashboard")
        }
    }
}
