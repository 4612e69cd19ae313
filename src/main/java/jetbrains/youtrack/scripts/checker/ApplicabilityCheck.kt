/*
 * Contract for checking a pluggable object against a project, returning any validation problems
 * found.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.PluggableObject

interface ApplicabilityCheck {
    fun check(project: XdProject, pluggableObject: PluggableObject): List<ValidationProblem>
}
