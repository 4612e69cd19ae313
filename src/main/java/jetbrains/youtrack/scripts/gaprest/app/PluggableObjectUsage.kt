/*
 * Adds validation state to a plugin entry configuration. The state is computed against the
 * pluggable objects currently loaded for the owning project. isBroken and problems both depend on
 * the project resolved from the plugin configuration and fall back to "not broken" and "no
 * problems" when there is none. updateFrom applies the permitted fixes for problems that the
 * incoming entity also lists.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.gaprest.RuleProblem
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

open class PluggableObjectUsage : PluggableObjectConfig() {

    /**
     * Only project-level plugin configurations resolve a project; other kinds give null.
     */
    private val xdProject: XdProject?
        get() {
            val pluginConfiguration = xdEntity.pluginConfiguration
            return (pluginConfiguration as? XdProjectPluginConfiguration)?.project
        }

    val isBroken: Boolean
        get() {
            // Without a project, the entry is never reported as broken.
            val xdProject = xdProject ?: return false

            return loadedPluggableObjectsLocal
                    .isApplicable(xdProject, xdEntity.entry)
                    .not()
        }

    open val problems: Iterable<RuleProblem>
        get() {
            val xdProject = xdProject ?: return emptyList()
            return loadedPluggableObjectsLocal
                    .getValidationProblems(xdProject, xdEntity.entry)
                    .map { RuleProblem().defineProblem(it) }
        }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        // The base update has already copied the enabled flag; problem fixes need a
        // PluggableObjectUsage.
        if (that !is PluggableObjectUsage) {
            return
        }

        // Problems are matched by id against freshly computed ones. If the incoming ids are {a}
        // and the current problems are a and b, only a is fixed.
        that.problems
                .map { it.id }
                .toSet()
                .let {
                    problems.filter { problem -> it.contains(problem.id) }
                }
                .map { it.problem }
                .forEach {
                    // Problems that cannot be fixed are skipped; otherwise every permitted fix is
                    // applied in order.
                    it?.takeIf { problem -> problem.canBeFixed }
                            ?.permittedFixes
                            ?.forEach { action -> action.apply() }
                }


    }

}
