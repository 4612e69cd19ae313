/*
 * Builds a progress message from the shared counter read when invoked, so repeated calls report
 * the current number of processed users.
 */
package jetbrains.youtrack.scripts.refactoring

import java.util.concurrent.atomic.AtomicReference

internal class RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure2(private val counter: AtomicReference<Int?>) : () -> Any? {
    override fun invoke(): Any? = "Saving user dashboard settings: ${counter.get()} users processed."
}
