/*
 * Fetches one page of user dashboards through the given client with the partial fixed at
 * construction. It reads the filter from a shared reference only when invoked, so the caller can
 * change it between calls.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.jetpass.client.BaseFilter
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserDashboardClient
import java.util.concurrent.atomic.AtomicReference

internal class RefactoringMigrateHubUserDashboardsAsyncGetUserDashboardsOrderMapClosure(private val client: UserDashboardClient,
                                     private val filter: AtomicReference<Filter?>, private val partial: Partial<Partial.UserDashboard>) : () -> UserDashboardClient.Page {
  /**
   * The reference must hold a non-null BaseFilter and the partial must be a FieldPartial, or a
   * cast throws.
   */
  override fun invoke(): UserDashboardClient.Page = client.getUserDashboardPage(filter.get() as BaseFilter, partial as FieldPartial)
}
