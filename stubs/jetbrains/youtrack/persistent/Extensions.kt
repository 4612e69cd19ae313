// Stand-in for the host server's entity extensions (jetbrains.youtrack.persistent): finding by id, the issue's
// comments, attachments, tags and votes, the user's profile, pin box, time zone, tags and saved searches.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.findById
import java.util.TimeZone

/** The entity of this type with the id [id] ("typeId-localId"), or null when there is none. */
fun <T : XdEntity> XdEntityType<T>.tryFindById(id: String?): T? = id?.let { findById(it) }?.takeUnless { it.isRemoved }

@JvmName("tryFindByIdOfType")
fun <T : XdEntity> tryFindById(entityType: XdEntityType<T>, id: String?): T? = entityType.tryFindById(id)

// The next four are members of the entities (so that their names are the names of the links); these extensions,
// shadowed by the members, let the callers import them from here.

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val XdIssue.attachments: XdMutableQuery<XdIssueAttachment> get() = this.attachments

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val XdIssue.tags: XdMutableQuery<XdIssueTag> get() = this.tags

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val XdUserGroup.securedComments: XdMutableQuery<XdIssueComment> get() = this.securedComments

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val XdUserGroup.securedAttachments: XdMutableQuery<XdIssueAttachment> get() = this.securedAttachments

/** A user may vote for an issue he did not report, once; the guest may not vote. */
fun XdIssue.canVote(user: XdUser): Boolean = !user.isGuest && user != reporter && !voters.contains(user)

fun XdIssue.canUnvote(user: XdUser): Boolean = !user.isGuest && voters.contains(user)

fun XdIssue.addVote(user: XdUser) {
    if (canVote(user)) voters.add(user)
}

fun XdIssue.removeVote(user: XdUser) {
    if (canUnvote(user)) voters.remove(user)
}

/** The profile of the user, made on first use. */
val XdUser.profile: XdUserProfile
    get() {
        val user = this
        return XdUserProfile.filter { it.user eq user }.firstOrNull() ?: XdUserProfile.new { this.user = user }
    }

@JvmName("profileOf")
fun XdUser.getProfile(): XdUserProfile = profile

/** The time zone of the user: the server's (profiles keep no time zone here). */
fun XdUser.timezone(): TimeZone = TimeZone.getDefault()

/** What the user pinned, null until he pins something. */
val XdUser.pinBox: XdPinBox? get() = XdPinBox.find(this)

/** The groups the user may see, by name: all groups for those who may manage groups, his own groups otherwise. */
val XdUser.visibleGroupsSorted: List<XdUserGroup>
    get() = (if (security.hasPermission(this, Permission.CREATE_USERGROUP)) XdUserGroup.all() else groups)
        .sortedBy(XdUserGroup::name).toList()

/** The tags named [name] that [user] sees: his own first, then those shared with a group of his. */
fun findVisibleTags(user: XdUser, name: String): List<XdIssueTag> = visibleFolders(user, XdIssueTag.filter { it.name eq name })

/** The saved searches named [name] that [user] sees: his own first, then those shared with a group of his. */
fun findVisibleQueries(user: XdUser, name: String?): List<XdSavedQuery> =
    visibleFolders(user, if (name == null) XdSavedQuery.all() else XdSavedQuery.filter { it.name eq name })

@JvmName("visibleQueriesOf")
fun XdUser.findVisibleQueries(name: String?): List<XdSavedQuery> = findVisibleQueries(this, name)

private fun <T : XdIssueFolder> visibleFolders(user: XdUser, folders: XdQuery<T>): List<T> {
    val groups = user.groups.toList()
    val (own, shared) = folders.asSequence()
        .filter { it.owner == user || it.readers.asSequence().any { group -> group in groups } }
        .partition { it.owner == user }
    return own + shared
}
