// Stand-in for the host server's issue lookup (jetbrains.youtrack.api.service.issueByIdProvider): finds an issue by its
// readable id ("<project short name>-<number>") or by its entity id.
package jetbrains.youtrack.api.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.findById

class IssueByIdProvider {
    fun getIssueById(id: String?): XdIssue? {
        if (id.isNullOrBlank()) return null
        return XdIssue.all().asSequence().firstOrNull { it.idReadable.equals(id, ignoreCase = true) }
            ?: XdIssue.findById(id)
    }
}

val issueByIdProvider = IssueByIdProvider()
