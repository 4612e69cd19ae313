/*
 * A mutable property reference to a dashboard's widgets collection; get and set both cast the
 * receiver to Dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to Dashboard.widgets
internal object DashboardUpdateFromClosure3 :
    MutablePropertyReference1Impl(Dashboard::class.java, "widgets", "getWidgets()Ljava/util/Collection;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).widgets

    /**
     * The cast to Collection<Nothing> checks only that the value is a Collection; element types go
     * unverified, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Dashboard).widgets = value as Collection<Nothing>
    }
}
