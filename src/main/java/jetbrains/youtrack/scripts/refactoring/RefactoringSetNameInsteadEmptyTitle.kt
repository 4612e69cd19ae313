/*
 * Sets the title of each plugin whose title is null or empty to its name, then marks the
 * refactoring as applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring

import kotlinx.dnq.query.asSequence

class RefactoringSetNameInsteadEmptyTitle : XdRefactoring() {
    override fun apply() {
        for (plugin in XdPlugin.all().asSequence()) {
            if (plugin.title.isNullOrEmpty())
                plugin.title = plugin.name
        }

        markApplied()
    }
}
