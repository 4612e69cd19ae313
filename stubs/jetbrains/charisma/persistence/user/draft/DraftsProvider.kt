// Stand-in for the host server's issue drafts (jetbrains.charisma.persistence.user.draft.DraftsProvider): a new draft
// issue of a user in a project.
package jetbrains.charisma.persistence.user.draft

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

class DraftsProvider(private val user: XdUser) {
    fun getNewDraft(project: XdProject): XdIssue = XdIssue.new(user, project, true) {
        draftOwner = user
    }
}
