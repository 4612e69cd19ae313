/*
 * Callback that prepares a draft: it assigns the project's next issue number and makes the
 * reporter the draft owner.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.core.persistent.issue.XdIssue

internal object IssueExtensionsNewDraftClosure : (XdIssue) -> Unit {

    override fun invoke(draft: XdIssue) {
        val project = draft.project

        draft.numberInProject = project.nextIssueNumber()

        draft.draftOwner = draft.reporter
    }
}
