/*
 * Deferred failure message that embeds the whole widget object's string form, not only its key.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.jetpass.rest.dto.WidgetJSON

internal class RefactoringHubWidgetsToAppWidgetsMigrationApplyClosure5x2(private val hubWidget: WidgetJSON) : () -> Any? by {
    "Failed to convert Hub widget to YouTrack App. The widget JSON: $hubWidget"
}
