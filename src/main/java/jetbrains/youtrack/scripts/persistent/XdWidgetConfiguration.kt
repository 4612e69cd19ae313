/*
 * Holds one widget's configuration entry in the transient store and links a plugin configuration
 * to a widget. Callers must call init after creation to set both links. The composite index allows
 * each plugin configuration and widget pair only once.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdWidget
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlin.reflect.KProperty1

class XdWidgetConfiguration(entity: Entity) : XdAbstractPluginEntryConfiguration(entity) {

    /**
     * This link is required, and CASCADE deletes this configuration when its widget is deleted.
     */
    var widget by xdLink1(XdWidget, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * The superclass init runs first to attach the entry to its plugin configuration, and only
     * then is the widget link set.
     */
    fun init(pluginConfiguration: XdAbstractPluginConfiguration, entry: XdWidget) {
        super.init(pluginConfiguration)
        this.widget = entry
    }

    companion object : XdNaturalEntityType<XdWidgetConfiguration>(storeContainer = TransientStoreContainer) {
        /**
         * A plugin configuration can hold at most one entry per widget, because a second entry for
         * the same pair would break this unique index.
         */
        override val compositeIndices: List<List<KProperty1<XdWidgetConfiguration, *>>>
            get() = listOf(
                    listOf(
                            XdWidgetConfiguration::pluginConfiguration,
                            XdWidgetConfiguration::widget
                    )
            )
    }

}
