package jetbrains.youtrack.scripts.model

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.checkObject
import jetbrains.youtrack.scripts.persistent.getActivePluginEntries
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class ProjectListener: BaseWorkflowEntityListener<XdProject>(XdProject) {

    companion object: KLogging()

    override fun removed(removed: XdProject) {
        getLoadedPluggableObjectsLocal().projectRemoved(removed)
    }

    override fun updated(old: XdProject, current: XdProject) {
        if (old.hasChanges(ProjectListenerUpdatedClosure)) {
            getActivePluginEntries(old).forEach { rule ->
                val wasValidBefore: Boolean = checkObject(rule, old).isEmpty()
                val becomesInvalid = checkObject(rule,current).isNotEmpty()

                if (wasValidBefore && becomesInvalid) {
                    logger.warn("Rule ${rule.name} has been deactivated in project ${current.name}")
                }
            }

        }
    }
}
