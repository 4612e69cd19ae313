// Stand-in for the host server's watching (jetbrains.youtrack.persistent.tag): a user watches an issue or an
// article by tagging it with his star tag.
package jetbrains.youtrack.persistent.tag

import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag

fun XdIssue.watch(user: XdUser) = tags.add(XdIssueTag.star(user))

fun XdIssue.unwatch(user: XdUser) = tags.remove(XdIssueTag.star(user))

fun XdBaseArticle.watch(user: XdUser) = tags.add(XdIssueTag.star(user))

fun XdBaseArticle.unwatch(user: XdUser) = tags.remove(XdIssueTag.star(user))
