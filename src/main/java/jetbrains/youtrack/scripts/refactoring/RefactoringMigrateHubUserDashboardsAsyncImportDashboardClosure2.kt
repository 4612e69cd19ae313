/*
 * Builds a failure message that names the Hub dashboard by its id, read each time the message is
 * produced.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.jetpass.api.dashboard.Dashboard

internal class RefactoringMigrateHubUserDashboardsAsyncImportDashboardClosure2(private val hubDashboard: Dashboard) : () -> Any? {
  override fun invoke(): Any? = "[Dashboard Migration] Can't import USER DASHBOARD ${hubDashboard.getId()} from Hub"
}
