/*
 * Deferred success message: when invoked, it renders the Hub widget key and the admin apps path
 * that appUrl builds from the app's xdId.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.jetpass.rest.dto.WidgetJSON
import jetbrains.youtrack.core.app.XdPlugin

internal class RefactoringHubWidgetsToAppWidgetsMigrationApplyClosure5x1(private val hubWidget: WidgetJSON, private val migration: RefactoringHubWidgetsToAppWidgetsMigration,
                                        private val app: XdPlugin) : () -> Any? by {
    "Hub widget '${hubWidget.key}' has been successfully converted to YouTrack App: ${migration.appUrl(app.xdId)}"
}
