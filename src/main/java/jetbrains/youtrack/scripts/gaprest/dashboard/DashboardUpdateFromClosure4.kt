/*
 * A read-only property reference to the update sharing settings of a dashboard. Only get is
 * provided, and it casts the receiver to Dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import kotlin.jvm.internal.PropertyReference1Impl

// Reference to Dashboard.updateSharingSettings
internal object DashboardUpdateFromClosure4 : PropertyReference1Impl(
    Dashboard::class.java,
    "updateSharingSettings",
    "getUpdateSharingSettings()Ljetbrains/youtrack/scripts/gaprest/dashboard/DashboardSharingSettings;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).updateSharingSettings
}
