/*
 * Moves a dashboard within the logged-in user's personal dashboard ordering, which is kept as a
 * sort-order entity on the user's profile. The find and unwrap overrides turn the REST dashboard
 * objects into their persistent entities, and doMove applies the move to the profile's order.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseEnabledOrder
import jetbrains.charisma.persistent.usages.localId
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.pinBox
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.dashboardSortOrder
import jetbrains.youtrack.scripts.persistent.dashboard.pinnedDashboards

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList

open class DashboardSortOrder: EntityInDatabaseEnabledOrder<Dashboard, XdDashboard>() {

    override val leading: Dashboard?
        get() = super.leading

    override val moved: Dashboard?
        get() = super.moved

    override fun isAccessible(): Boolean = true /*Unlimited ! :)*/

    override fun getKey(): XdEntity? = null // no per-entity-key for sort-order

    /**
     * Creates the profile's order on first use, so later moves and resetOrder find it. The move is
     * placed against the local ids of the user's pinned dashboards sorted by name, or against an
     * empty list when the user has no pin box; a null leading passes a null local id.
     */
    override fun doMove(leading: XdDashboard?, moved: XdDashboard) {
        // lazy init of profile dashboard sorting order entity
        var order: XdSortOrder? = loggedInUser.profile.dashboardSortOrder
        if (order == null) {
            order = XdSortOrder.new()
            loggedInUser.profile.dashboardSortOrder = order
        }

        // perform order move action
        order.move(
                moved.localId,
                leading?.localId,
                loggedInUser.pinBox?.pinnedDashboards?.sortedBy(XdDashboard::name)?.toList()?.map(XdDashboard::localId) ?: emptyList()
        )
    }

    /**
     * Both unwrap methods hand the persistent entity behind the REST object to the move; only
     * leading may be absent.
     */
    override fun unwrapLeading(): XdDashboard? = leading?.xdEntity
    override fun unwrapMoved(): XdDashboard = moved!!.xdEntity
    override fun findLeading(entity: Dashboard?): Dashboard? = entity?.find()
    override fun findMoved(entity: Dashboard): Dashboard = entity.find()

    /**
     * Reports zero regardless of how many dashboards the profile orders.
     */
    override fun getSortedElementsCount(): Int = 0

    /**
     * Does nothing when doMove has never created an order for this profile.
     */
    override fun resetOrder() {
        loggedInUser.profile.dashboardSortOrder?.resetOrder()
    }

}
