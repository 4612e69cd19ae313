/*
 * Fetches one page of dashboards through the given client, using the shared PARTIAL and reading
 * the filter from a shared reference only when invoked, so the caller can set a new filter before
 * each call.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.jetpass.client.BaseFilter
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.DashboardClient
import java.util.concurrent.atomic.AtomicReference

internal class RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x1(private val dashboardClient: DashboardClient,
                                 private val filter: AtomicReference<Filter?>) : () -> DashboardClient.Page {
  override fun invoke(): DashboardClient.Page {
    // The reference must hold a non-null BaseFilter at this point, or the cast throws.
    return dashboardClient.getDashboardPage(filter.get() as BaseFilter,
        RefactoringMigrateHubUserDashboardsAsync.PARTIAL as FieldPartial)
  }

}
