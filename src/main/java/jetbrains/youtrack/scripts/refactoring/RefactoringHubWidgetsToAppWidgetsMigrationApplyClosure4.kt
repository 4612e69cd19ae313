/*
 * Deferred log message that, when invoked, lists the custom Hub widgets being converted, using
 * their string form.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.jetpass.rest.dto.WidgetJSON

internal class RefactoringHubWidgetsToAppWidgetsMigrationApplyClosure4(private val customHubWidgets: List<WidgetJSON>) : () -> Any? by { "Converting custom Hub widgets to YouTrack Apps: $customHubWidgets" }
