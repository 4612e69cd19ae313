/*
 * Exposes XdDashboard's uuid as a mutable property reference. Get reads it and set writes it, and
 * both cast the untyped receiver to XdDashboard, so another receiver type throws
 * ClassCastException. Set also throws if the value is not a String or null.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsDashboardsClosure2x1 : MutablePropertyReference1Impl(XdDashboard::class.java, "uuid", "getUuid()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? =
            (receiver as XdDashboard).uuid

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdDashboard).uuid = value as String?
    }
}
