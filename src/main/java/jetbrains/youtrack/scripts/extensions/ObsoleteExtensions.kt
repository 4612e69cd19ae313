/*
 * Adds a workflow-only extension to a user that creates an issue in the project with the given
 * short name. If no project matches, it throws an IllegalArgumentException with a localized
 * message.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiKtIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiKtIgnore
@ApiJsIgnore
fun XdUser.createNewIssue(projectShortName: String): XdIssue {
    // Takes the first project whose short name equals the argument exactly. With no match, the
    // elvis throws before any issue is created.
    val project = XdProject.all().filter { it.shortName eq projectShortName }.firstOrNull()
            ?: throw IllegalArgumentException(localizer.localizedMsg("User.Project_with_short_name_{0}_not_found", projectShortName))
    return XdIssue.new(this, project)
}
