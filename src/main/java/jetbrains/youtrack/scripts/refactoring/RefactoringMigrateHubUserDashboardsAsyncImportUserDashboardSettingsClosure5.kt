/*
 * Supplies the fixed log message for a failure to load user dashboard settings.
 */
package jetbrains.youtrack.scripts.refactoring

internal object RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure5 : () -> Any? {
  override fun invoke(): Any? = "[Dashboards Migration] Failed to load user dashboard settings"
}
