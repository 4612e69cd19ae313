/*
 * Builds the imported-count message from the skip reference read when invoked, so it shows the
 * latest value; null prints as "null".
 */
package jetbrains.youtrack.scripts.refactoring

import java.util.concurrent.atomic.AtomicReference

internal class RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x5(private val skip: AtomicReference<Long?>) : () -> Any? {
  override fun invoke(): Any? = "${skip.get()} user dashboards have been successfully imported"
}
