/*
 * Deferred message reporting that a Hub widget key is not accepted as an app key, and naming the
 * replacement.
 */
package jetbrains.youtrack.scripts.refactoring

internal class RefactoringHubWidgetsToAppWidgetsMigrationConvertHubWidgetToAppAppWidgetKeyClosure1x1(private val widgetKey: String, private val renamedKey: String) : () -> Any? by {
    "Hub widget key '$widgetKey' is invalid for YouTrack App key, it will renamed to '$renamedKey'"
}
