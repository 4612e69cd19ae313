/*
 * Watches project removals and updates. A removal is forwarded to loadedPluggableObjectsLocal,
 * while an update only logs warnings for rules that the change makes invalid in that project.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.checkObject
import jetbrains.youtrack.scripts.persistent.activePluginEntries
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class ProjectListener: BaseWorkflowEntityListener<XdProject>(XdProject) {

    companion object: KLogging()

    override fun removed(removed: XdProject) {
        loadedPluggableObjectsLocal.projectRemoved(removed)
    }

    override fun updated(old: XdProject, current: XdProject) {
        // Rules are rechecked only when old has changes matching ProjectListenerUpdatedClosure.
        if (old.hasChanges(ProjectListenerUpdatedClosure)) {
            old.activePluginEntries.forEach { rule ->
                val wasValidBefore: Boolean = rule.checkObject(old).isEmpty()
                val becomesInvalid = rule.checkObject(current).isNotEmpty()

                // A warning is logged only for a rule that was valid before and is invalid now.
                // The rule itself is not changed here.
                if (wasValidBefore && becomesInvalid) {
                    logger.warn("Rule ${rule.name} has been deactivated in project ${current.name}")
                }
            }

        }
    }
}
