/*
 * A mutable property reference to a dashboard's name; get and set both cast the receiver to
 * Dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to Dashboard.name
internal object DashboardUpdateFromClosure :
    MutablePropertyReference1Impl(Dashboard::class.java, "name", "getName()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).name

    /**
     * The value is cast to a non-null String, so setting null throws instead of storing it.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Dashboard).name = value as String
    }
}
