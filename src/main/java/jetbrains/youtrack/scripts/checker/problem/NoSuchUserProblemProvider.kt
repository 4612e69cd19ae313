/*
 * Spring service that plugs user lookups into the generic missing-entity check by handing XdUser
 * to the base class, so each unresolved value becomes a NoSuchUserProblem.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.checker.NoSuchEntityProblemProvider
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import org.springframework.stereotype.Service

@Service
class NoSuchUserProblemProvider : NoSuchEntityProblemProvider(XdUser) {
    /**
     * The project, requirement and resolver are ignored, and the unresolved value is taken as the
     * login.
     */
    override fun createProblem(project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver,
                               value: String): NoSuchUserProblem {
        return NoSuchUserProblem(value)
    }

}
