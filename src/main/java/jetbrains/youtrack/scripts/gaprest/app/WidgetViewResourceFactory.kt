/*
 * Serves an entity's WidgetView collection as a read-only sequence resource. Each element is
 * exposed as a single-value resource with its own sub-resources.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.app.WidgetView
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty1

open class WidgetViewResourceFactory<E : DatabaseEntity> : ReadOnlyResourceFactory<E, Iterable<WidgetView>> {
    /**
     * Each call builds a new sequence bound to the given parent and property, and the filter
     * argument is not passed on.
     */
    override fun getSubResourceForEntity(parent: E, property: KProperty1<E, Iterable<WidgetView>>, filter: ((E, Any?) -> Boolean)?): Any? {
        return object : ReadOnlySequenceWithSubResources<E, WidgetView>(parent, property) {
            override fun getElementResource(element: WidgetView): Any = singleValueWithSubResources(element)
        }
    }
}
