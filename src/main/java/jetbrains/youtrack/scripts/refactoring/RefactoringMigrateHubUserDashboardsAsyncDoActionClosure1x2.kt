/*
 * Supplies the fixed message reporting that user dashboard migration finished.
 */
package jetbrains.youtrack.scripts.refactoring

internal object RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x2 : () -> Any? {
  override fun invoke(): Any? = "User dashboards migration has been finished"
}
