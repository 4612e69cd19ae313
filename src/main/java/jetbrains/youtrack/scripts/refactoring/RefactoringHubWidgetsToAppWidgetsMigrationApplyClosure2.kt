/*
 * Deferred log message: invoking it returns text naming the set of app packages being loaded.
 */
package jetbrains.youtrack.scripts.refactoring

internal class RefactoringHubWidgetsToAppWidgetsMigrationApplyClosure2(private val marketplaceAppsToInstall: Set<String>) : () -> Any? by { "Loading converted from Hub widgets apps: $marketplaceAppsToInstall" }
