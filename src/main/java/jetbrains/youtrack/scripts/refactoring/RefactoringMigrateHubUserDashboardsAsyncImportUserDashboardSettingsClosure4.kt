/*
 * Supplies the fixed message that user dashboard settings migration has finished.
 */
package jetbrains.youtrack.scripts.refactoring

internal object RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure4 : () -> Any? {
    override fun invoke(): Any? = "User dashboard settings migration from Hub has been finished"
}
