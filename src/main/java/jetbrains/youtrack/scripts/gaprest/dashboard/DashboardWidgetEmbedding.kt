/*
 * Exposes a widget placed on a dashboard, adding a grid position and size to the common widget
 * embedding fields. updateFrom first applies the base fields. Then, for a newly created embedding
 * only, it rejects a key that another embedding on the same dashboard already uses. Finally it
 * copies the four layout values.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import javax.ws.rs.BadRequestException

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.app.WidgetEmbedding
import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboardWidgetEmbedding

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

open class DashboardWidgetEmbedding : WidgetEmbedding<AbstractDashboard>() {

    /**
     * Links the embedding to the dashboard whose widgets collection holds it; keyExists uses this
     * dashboard to scope key uniqueness.
     */
    override var targetEntity: AbstractDashboard? by parent_many(AbstractDashboard::widgets)
    var width by integer()
    var height by integer()
    var x by integer()
    var y by integer()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        that as DashboardWidgetEmbedding

        // Only new embeddings are checked, so saving an existing one with its own key never fails
        // here; the rejection surfaces as an HTTP 400.
        if (this.xdEntity.isNew && keyExists(that.key)) {
            throw BadRequestException("'key' should be unique within a dashboard")
        }

        // Layout values are copied only after the key check passes, so a rejected creation leaves
        // them untouched.
        apply(that, DashboardWidgetEmbedding::x)
        apply(that, DashboardWidgetEmbedding::y)
        apply(that, DashboardWidgetEmbedding::width)
        apply(that, DashboardWidgetEmbedding::height)
    }

    override val xdEntity: XdDashboardWidgetEmbedding by entityDelegate()

    /**
     * Read and update rights are decided by the security layer for the persistent entity.
     */
    override fun isAccessible(): Boolean = security.isAccessible(xdEntity, Operation.READ)
    override fun canUpdate(): Boolean = security.isAccessible(xdEntity, Operation.UPDATE)

    // the entity itself is counted, so a duplicate means more than one match
    private fun keyExists(key: String) : Boolean {
        // Counts every widget embedding on this dashboard with the given key.
        return XdAbstractWidgetEmbedding.query(
                (XdDashboardWidgetEmbedding::targetEntity eq targetEntity?.xdEntity) and (XdDashboardWidgetEmbedding::key eq key)
        ).size() > 1
    }

}
