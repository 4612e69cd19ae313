/*
 * Adds two script functions to issue comments: one builds an absolute permalink from the issue's
 * readable ID and the comment's entity ID, and one checks whether a given user may read the
 * comment.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.charisma.service.locationService
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.persistent.XdIssueComment

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""The absolute URL (permalink) that points to the comment.
@example
user.notify('Somebody has written something', 'Have a look: ' + comment.url);
""")
fun XdIssueComment.getUrl(): String {
    // A comment on issue ABC-12 yields /issue/ABC-12#comment= followed by its entityId, which
    // locationService turns into an absolute URL.
    return locationService.getAbsoluteUrl(
            "/issue/${issue.idReadable}#comment=$entityId")
}

@ApiMethod(scopes = [])
@ApiSince("2021.1.2300")
@ApiDoc(value = "Checks whether the specified user has access to view the comment.")
@ApiDocReturns(value = "When 'true', the specified user has access to view the comment. Otherwise, 'false'.")
fun XdIssueComment.isVisibleTo(@ApiDoc(value = "The user to check.") user: XdUser): Boolean {
    // Checks READ access for the user passed in, not for the logged-in user.
    return isAccessible(Operation.READ, user)
}
