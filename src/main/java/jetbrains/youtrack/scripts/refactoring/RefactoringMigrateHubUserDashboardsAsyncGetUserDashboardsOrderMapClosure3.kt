/*
 * Supplies the fixed log message for a failure to add user dashboard settings.
 */
package jetbrains.youtrack.scripts.refactoring

internal object RefactoringMigrateHubUserDashboardsAsyncGetUserDashboardsOrderMapClosure3 : () -> Any? {
  override fun invoke(): Any? = "[Dashboards Migration] Failed to add user dashboard settings"
}
