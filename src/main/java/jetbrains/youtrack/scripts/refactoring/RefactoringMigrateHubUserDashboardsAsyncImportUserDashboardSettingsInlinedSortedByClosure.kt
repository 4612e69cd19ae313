/*
 * Orders pairs by their Int second component in ascending order and ignores the first, so (a, 2)
 * sorts before (b, 5).
 */
package jetbrains.youtrack.scripts.refactoring

import kotlin.comparisons.compareValues

class RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsInlinedSortedByClosure: Comparator<Pair<*, Int>> {
  override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(a.second, b.second)
}
