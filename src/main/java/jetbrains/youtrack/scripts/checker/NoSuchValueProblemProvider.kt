/*
 * Builds the validation problem for a required value that could not be found. The entityType
 * string is the key ScriptProblemProvider uses to choose a provider.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver

interface NoSuchValueProblemProvider {
    val entityType: String

    fun createProblem(project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): ValidationProblem
}
