/*
 * Passes five fixed app names to resolveWorkflowNameCollisions, which renames any existing plugin
 * without the widget tag that uses one of those names, then marks the refactoring as applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.refactoring.XdRefactoring

class RefactoringWorkflowAppCollisions : XdRefactoring() {
    override fun apply() {
        val newAppNames = setOf(
            "issue-dashboard-widgets",
            "project-team-dashboard-widgets",
            "time-tracking-dashboard-widgets",
            "report-dashboard-widgets",
            "quick-notes"
        )

        resolveWorkflowNameCollisions(newAppNames)
        markApplied()
    }
}
