/*
 * Persists where one widget sits on a dashboard: the owning dashboard, required x and y, and
 * optional width and height. The companion's new fills in dashboard, widget, key and geometry
 * before running the caller's init block. clone builds a fresh entity of the same type, copies
 * parent and geometry onto it, applies the caller's tweak, and only then copies the embedding
 * settings from the source.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.charisma.persistent.app.embeddingSettingsProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdWidget
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredIntProp

open class XdDashboardWidgetEmbedding(entity: Entity) : XdAbstractWidgetEmbedding<XdAbstractDashboard>(entity) {
    override var targetEntity: XdAbstractDashboard by xdParent(XdAbstractDashboard::widgets)
    var x by xdRequiredIntProp()
    var y by xdRequiredIntProp()
    var width by xdIntProp()
    var height by xdIntProp()

    /**
     * The tweak runs after the field copies, so it can override any of them. The source's
     * embedding settings are written to the copy only after the tweak has run.
     */
    fun clone(tweak: XdDashboardWidgetEmbedding.() -> Unit = {}): XdDashboardWidgetEmbedding {
        val clone = clone(XdDashboardWidgetEmbedding::class.java)
        clone.targetEntity = targetEntity
        clone.x = x
        clone.y = y
        clone.width = width
        clone.height = height
        clone.tweak()
        val sourceSettings = embeddingSettingsProvider.getSettings(this)
        embeddingSettingsProvider.setSettings(clone, sourceSettings)
        return clone
    }

    companion object : XdNaturalEntityType<XdDashboardWidgetEmbedding>("DashboardWidgetEmbedding", TransientStoreContainer) {
        /**
         * The caller's init block runs last, so it can overwrite any of the values set here,
         * including the dashboard, key or coordinates.
         */
        fun new(dashboard: XdAbstractDashboard, widget: XdWidget, embeddingKey: String, x: Int, y: Int, width: Int, height: Int, init: XdDashboardWidgetEmbedding.() -> Unit = {}): XdDashboardWidgetEmbedding {
            return new {
                targetEntity = dashboard
                this.widget = widget
                key = embeddingKey
                this.x = x
                this.y = y
                this.width = width
                this.height = height
                init()
            }
        }
    }
}
