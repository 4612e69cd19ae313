/*
 * Deletes the plugins listed by package name, but only those no longer attached to any active
 * project, then marks the refactoring as applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.charisma.main.isEmpty
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.attachedActiveProjects

class RefactoringRemoveObsoleteUnusedScriptPackages : XdRefactoring() {

    companion object {
        val NAMES = setOf(
                "@jetbrains/youtrack-workflow-yt-zendesk-integration",
                "@jetbrains/youtrack-workflow-notify-multiple-unregistered-users"
        )
    }

    override fun apply() {
        // Names with no installed plugin are skipped, and plugins still attached to an active
        // project are kept.
        NAMES.mapNotNull { name -> XdPlugin.find(name)?.let { if (it.attachedActiveProjects.isEmpty) it else null } }.forEach { it.delete() }
        markApplied()
    }
}
