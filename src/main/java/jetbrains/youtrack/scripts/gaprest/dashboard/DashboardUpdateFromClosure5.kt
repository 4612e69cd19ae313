/*
 * A read-only property reference to the read sharing settings of a dashboard. Only get is
 * provided, and it casts the receiver to Dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import kotlin.jvm.internal.PropertyReference1Impl

// Reference to Dashboard.readSharingSettings
internal object DashboardUpdateFromClosure5 : PropertyReference1Impl(
    Dashboard::class.java,
    "readSharingSettings",
    "getReadSharingSettings()Ljetbrains/youtrack/scripts/gaprest/dashboard/DashboardSharingSettings;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).readSharingSettings
}
