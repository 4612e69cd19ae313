/*
 * For each given name, looks up a plugin with that name. If it exists and lacks the WIDGET tag, it
 * is renamed and a warning is logged.
 */
@file:JvmName("RefactoringWorkflowAppCollisionsKt")

package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.RefactoringUtil

import kotlinx.dnq.query.contains

fun resolveWorkflowNameCollisions(newAppNames: Set<String>) {
    for (newAppName in newAppNames) {
        try {
            val workflow = XdPlugin.find(newAppName)
            if (workflow != null && !workflow.tags.contains(XdAppTag.WIDGET)) {
                // A suffix of the current epoch milliseconds turns "quick-notes" into
                // "quick-notes-" followed by that number.
                val newName = "$newAppName-${System.currentTimeMillis()}"
                workflow.name = newName
                RefactoringUtil.logger.warn {
                    "Existing custom workflow '$newAppName' has the same name " +
                            "as new predefined YouTrack App introduced in 2024.3. " +
                            "The workflow has been renamed to '$newName' to avoid collisions."
                }
            }
        } catch (e: Exception) {
            // Each name has its own try, so a failure is logged and the remaining names are still
            // processed.
            RefactoringUtil.logger.error(e) { "Error occurred during collision resolving for app $newAppName" }
        }
    }
}
