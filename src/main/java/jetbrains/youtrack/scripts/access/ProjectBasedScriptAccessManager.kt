package jetbrains.youtrack.scripts.access

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.core.lang.contains
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.scripts.model.ProjectAwarePluginContext
import jetbrains.youtrack.scripts.persistent.XdSensitiveProjectGroup
import jetbrains.youtrack.scripts.persistent.attachedProjects
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

/**
 * An implementation of [ScriptAccessManager]
 * decides to allow/deny access to entity depending on whether the script is allowed to access the project
 * to which the entity belongs
 *
 * Logic is
 *
 * Scripts / workflows / etc. CAN access the data of the same project and of the projects they are attached to
 *
 */
@Component
class ProjectBasedScriptAccessManager : ScriptAccessManager {

    /**
     * Secured only when the entity's project is sensitive, differs from the script's project, is
     * not attached to the script's package and shares no sensitive group with it.
     */
    override fun isSecured(entity: Entity, targetName: String?): Boolean {
        // Outside a scripting context nothing is secured.
        scriptingContextHolder.getOrNull() ?: return false

        //security checks depend on information of the project to which the entity belongs
        // so we need to find this information first
        val entityProject = determineEntityProject(entity) ?: return false


        //we are interested in script associated project, so we need to check which the script belongs to
        val scriptProject = determineScriptProject() ?: return false

        //Allow requests to entities of projects that are not sensitive;
        //Allow requests to same project
        return if ((scriptProject == entityProject || !isSensitive(entityProject))) false
        else if (isScriptAttachedToTargetEntityProject(entityProject)) false
        else !isInSameSensitiveGroup(entityProject, scriptProject)
    }

    /**
     * A project is sensitive when at least one sensitive group lists it.
     */
    private fun isSensitive(project: XdProject) =
        XdSensitiveProjectGroup.query(
            XdSensitiveProjectGroup::projects contains project
        ).isNotEmpty

    /**
     * Both conditions apply to the same group, so membership in two separate groups does not
     * count.
     */
    private fun isInSameSensitiveGroup(entityProject: XdProject, scriptProject: XdProject): Boolean {
        val filter =
            (XdSensitiveProjectGroup::projects contains entityProject) and
                (XdSensitiveProjectGroup::projects contains scriptProject)
        return XdSensitiveProjectGroup.query(filter).isNotEmpty
    }

    /**
     * A missing context, package or attached project list counts as not attached.
     */
    private fun isScriptAttachedToTargetEntityProject(entityProject: XdProject) =
        scriptingContextHolder.getOrNull()
            ?.relatedPackage?.attachedProjects?.contains(entityProject) ?: false

    /**
     * get() rather than getOrNull() is used because isSecured checks that the context exists
     * first. Contexts that are not project-aware give null, which leaves the entity unsecured.
     */
    private fun determineScriptProject() =
        (scriptingContextHolder.get() as? ProjectAwarePluginContext)
            ?.project

    /**
     * Other entity types give null, so this manager never secures them.
     */
    private fun determineEntityProject(entity: Entity): XdProject? = when (val projectEntity = entity.toXdEntity()) {
        is XdProject -> projectEntity
        is XdProjectDocument -> projectEntity.project
        else -> null
    }
}
