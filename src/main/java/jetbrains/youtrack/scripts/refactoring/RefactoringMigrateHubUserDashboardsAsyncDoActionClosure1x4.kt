/*
 * Supplies the fixed message for a page of user dashboards that failed to import.
 */
package jetbrains.youtrack.scripts.refactoring

internal object RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x4 : () -> Any? {
  override fun invoke(): Any? = "Can't import page of user dashboards from Hub"
}
