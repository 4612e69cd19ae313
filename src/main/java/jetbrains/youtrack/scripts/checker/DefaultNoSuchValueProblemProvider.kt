/*
 * NoSuchValueProblemProvider declaring entity type "default". It builds a plain NoSuchValueProblem
 * from the project, requirement, resolver and missing value it is given.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.NoSuchValueProblem
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver

class DefaultNoSuchValueProblemProvider : NoSuchValueProblemProvider {
    override val entityType = "default"

    /**
     * All four arguments go unchanged to the NoSuchValueProblem constructor, without any lookup of
     * the value.
     */
    override fun createProblem(project: XdProject,
                               requirement: TypeRequirement,
                               typeResolver: EntityValueResolver,
                               value: String) =
            NoSuchValueProblem(project, requirement, typeResolver, value)
}
