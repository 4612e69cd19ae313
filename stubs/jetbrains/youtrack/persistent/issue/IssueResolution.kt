// Stand-in for the host server's issue resolution bookkeeping (jetbrains.youtrack.persistent.issue).
package jetbrains.youtrack.persistent.issue

import jetbrains.youtrack.core.persistent.issue.XdIssue

/**
 * Tells whether the current state of an issue counts as resolved. The custom fields of the host decide it; the
 * stand-in has none of its own, so an issue is unresolved unless the field layer sets this.
 */
@Volatile
var isStateResolved: (XdIssue) -> Boolean = { false }

/** Sets the resolved date of the issue when its state became resolved and clears it when the state no longer is. */
fun updateResolvedDateAndUntag(issue: XdIssue) {
    val resolvedNow = isStateResolved(issue)
    if (resolvedNow && issue.resolved == null) {
        issue.resolved = System.currentTimeMillis()
    } else if (!resolvedNow && issue.resolved != null) {
        issue.resolved = null
    }
}
