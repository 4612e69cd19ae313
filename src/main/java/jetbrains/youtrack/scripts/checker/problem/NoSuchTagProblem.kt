/*
 * Reports a tag name that a script requires but that no tag carries, building on the fields kept
 * by NoSuchValueProblem. The key is prefixed "tag_", and the quick fix list always holds exactly
 * one fix, which creates a tag with the expected name.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver

/**
 * Tag with [expectedValue] does not found for [entityValueResolver].
 */
class NoSuchTagProblem(project: XdProject,
                       typeRequirement: TypeRequirement,
                       entityValueResolver: EntityValueResolver, expectedValue: String)
    : NoSuchValueProblem(project, typeRequirement, entityValueResolver, expectedValue) {

    override val problemKey: String
        get() = "tag_$expectedValue"

    override val message: String
        get() = localizer.localizedMsg("NoSuchTagProblem.No_tag_found_with_name{0}", expectedValue)

    override val quickFixes: List<CreateTagQuickFix> get() =
            listOf(CreateTagQuickFix(expectedValue))
}
