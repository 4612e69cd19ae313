/*
 * Reports a user group name that has no matching group, keyed as "userGroup_" plus the name. The
 * name goes to NoSuchValueProblem as its expected value and is also kept as the public groupName,
 * which both the message and the single create-group quick fix read.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver

class NoSuchUserGroupProblem(project: XdProject,
                             typeRequirement: TypeRequirement?,
                             entityValueResolver: EntityValueResolver?, public val groupName: String)
    : NoSuchValueProblem(project, typeRequirement, entityValueResolver, groupName) {

    override val problemKey: String
        get() = "userGroup_" + groupName

    override val message: String
        get() = localizer.localizedMsg("NoSuchUserGroupProblem.Create_new_UserGroup_with_name_{0}", groupName)

    override val quickFixes: Iterable<QuickFix> get() =
            listOf(CreateUserGroupQuickFix(groupName))
}
