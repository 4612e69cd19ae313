/*
 * Page-fetching function: each call reads the current filter from the shared AtomicReference, so
 * the caller can advance paging between calls without building a new instance.
 */
package jetbrains.youtrack.scripts.refactoring

import java.util.concurrent.atomic.AtomicReference
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.WidgetClient

internal class RefactoringHubWidgetsToAppWidgetsMigrationFetchAllHubWidgetsClosure(private val client: WidgetClient, private val filter: AtomicReference<Filter?>,
                        private val partial: Partial<Partial.Widget>) : () -> WidgetClient.Page by {
    client.getWidgetPage(filter.get(), partial)
}
