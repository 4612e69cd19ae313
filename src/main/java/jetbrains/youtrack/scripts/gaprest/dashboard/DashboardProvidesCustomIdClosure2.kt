/*
 * A mutable property reference to a dashboard's uuid; get and set both cast the receiver to
 * Dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to Dashboard.uuid
internal object DashboardProvidesCustomIdClosure2 :
    MutablePropertyReference1Impl(Dashboard::class.java, "uuid", "getUuid()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).uuid

    /**
     * The value is cast to a nullable String, so passing null clears the uuid instead of throwing.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Dashboard).uuid = value as String?
    }
}
