/*
 * Supplies the fixed log message announcing the start of user dashboard settings migration.
 */
package jetbrains.youtrack.scripts.refactoring

internal object RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure : () -> Any? {
    override fun invoke(): Any? = "Starting user dashboard settings migration from Hub"
}
