/*
 * A read-only property reference to a dashboard's id; get casts its receiver to Dashboard, so any
 * other receiver fails with ClassCastException.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import kotlin.jvm.internal.PropertyReference1Impl

// Reference to Dashboard.id
internal object DashboardProvidesCustomIdClosure :
    PropertyReference1Impl(Dashboard::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).id
}
