/*
 * Builds a failure message naming the user by the uuid given at construction.
 */
package jetbrains.youtrack.scripts.refactoring

internal class RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure3(private val userUuid: String): () -> Any? {
    override fun invoke(): Any? = "Can't import user $userUuid dashboard settings from Hub"
}
