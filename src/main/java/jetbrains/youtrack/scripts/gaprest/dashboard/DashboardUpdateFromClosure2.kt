/*
 * A mutable property reference to a dashboard's pinned flag, read and written through a receiver
 * cast to Dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to Dashboard.pinned
internal object DashboardUpdateFromClosure2 :
    MutablePropertyReference1Impl(Dashboard::class.java, "pinned", "getPinned()Z", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).pinned

    /**
     * The cast to non-null Boolean makes a null value throw rather than unpin.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Dashboard).pinned = value as Boolean
    }
}
