/*
 * Spring service that registers XdIssueTag with the base no-such-entity provider; createProblem
 * forwards the project, requirement, resolver and missing tag name unchanged into a
 * NoSuchTagProblem, whose quick fix then offers to create that tag.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.scripts.checker.NoSuchEntityProblemProvider
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import org.springframework.stereotype.Service

@Service
class NoSuchTagProblemProvider : NoSuchEntityProblemProvider(XdIssueTag) {

    override fun createProblem(
        project: XdProject,
        requirement: TypeRequirement,
        typeResolver: EntityValueResolver,
        value: String
    ): NoSuchTagProblem {
        return NoSuchTagProblem(project, requirement, typeResolver, value)
    }
}
