// Stand-in for the host server's issue search (jetbrains.charisma.parser.requestBuilderFactory). The stand-in host has no
// query language: an issue matches when every word of the query is in its id, summary or description; a folder (tag)
// keeps the issues it is on; secure() keeps the issues the user can read that are neither drafts nor deleted; sort()
// puts the newest first.
package jetbrains.charisma.parser

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.tags
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

class RequestBuilder(private val query: String, private val folder: XdIssueFolder?, private val user: XdUser) {
    private var secure = false
    private var sort = false

    fun secure(): RequestBuilder = apply { secure = true }

    fun sort(): RequestBuilder = apply { sort = true }

    fun issues(): XdQuery<XdIssue> {
        val words = query.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.lowercase() }
        var issues = XdIssue.all().asSequence()
            .filter { issue -> folder == null || issue.tags.asSequence().any { it.entity == folder.entity } }
            .filter { issue ->
                val text = listOf(issue.idReadable, issue.summary ?: "", issue.description ?: "").joinToString("\n").lowercase()
                words.all { text.contains(it) }
            }
        if (secure) {
            issues = issues.filter { !it.isDraft && !it.deleted && security.isAccessible(it, Operation.READ, user) }
        }
        if (sort) {
            issues = issues.sortedByDescending { it.created }
        }
        return issues.map { it.entity }.toList().asQuery(XdIssue)
    }
}

class RequestBuilderFactory {
    fun newRequestBuilder(query: String, folder: XdIssueFolder?, user: XdUser): RequestBuilder = RequestBuilder(query, folder, user)
}

val requestBuilderFactory = RequestBuilderFactory()
