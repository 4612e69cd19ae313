// Stand-in for the host server's issue-side entities (jetbrains.youtrack.persistent): link types, comments,
// attachments, tags and saved searches, the user's profile and pin box, and the special deleted/undefined users,
// as entities of the in-memory store.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A type of links between issues: outward [sourceToTarget], inward [targetToSource] when [directed]. */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>("IssueLinkPrototype", TransientStoreContainer) {
        fun find(name: String): XdIssueLinkPrototype? = XdIssueLinkPrototype.filter { it.name eq name }.firstOrNull()
    }

    var name: String by xdRequiredStringProp(unique = true)

    var localizedName: String? by xdStringProp()

    var sourceToTarget: String by xdRequiredStringProp()

    var localizedSourceToTarget: String? by xdStringProp()

    var targetToSource: String by xdRequiredStringProp()

    var localizedTargetToSource: String? by xdStringProp()

    /** The inward name the link type had before it was renamed. */
    var inverse: String? by xdStringProp()

    var directed: Boolean by xdBooleanProp()

    var isDirected: Boolean
        get() = directed
        @JvmName("setIsDirected") set(value) {
            directed = value
        }

    /** Whether a link of this type makes the target a part of the source (subtasks). */
    var aggregation: Boolean by xdBooleanProp()

    val sourceToTargetPresentation: String get() = localizedSourceToTarget ?: sourceToTarget

    val targetToSourcePresentation: String get() = localizedTargetToSource ?: targetToSource

    /** The containers of the data the apps attach to the link type. */
    val pluggedDatas: EntityIterable get() = entity.getLinks("pluggedDataContainers")
}

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", TransientStoreContainer) {
        fun new(text: String, issue: XdIssue, author: XdUser): XdIssueComment = new {
            this.text = text
            this.author = author
            this.created = System.currentTimeMillis()
            issue.comments.add(this)
        }
    }

    var issue: XdIssue by xdParent(XdIssue::comments)

    var text: String? by xdBlobStringProp()

    var author: XdUser? by xdLink0_1(XdUser)

    var created: Long by xdLongProp()

    var deleted: Boolean by xdBooleanProp()

    var usesMarkdown: Boolean by xdBooleanProp()

    /** The groups the comment is visible to; empty when it is visible to all who can read the issue. */
    val permittedGroup: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::securedComments)

    val permittedUser: XdMutableQuery<XdUser> by xdLink0_N(XdUser)

    /** The containers of the data the apps attach to the comment. */
    val pluggedDatas: EntityIterable get() = entity.getLinks("pluggedDataContainers")
}

class XdIssueAttachment(entity: Entity) : XdPersistentFile(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment", TransientStoreContainer)

    var issue: XdIssue by xdParent(XdIssue::attachments)

    var name: String? by xdStringProp()

    var author: XdUser? by xdLink0_1(XdUser)

    var created: Long by xdLongProp()

    /** The groups the attachment is visible to; empty when it is visible to all who can read the issue. */
    val permittedGroup: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::securedAttachments)

    val permittedUser: XdMutableQuery<XdUser> by xdLink0_N(XdUser)

    /** The containers of the data the apps attach to the attachment. */
    val pluggedDatas: EntityIterable get() = entity.getLinks("pluggedDataContainers")

    /** A copy of the attachment for [issue] (not yet added to it). */
    fun clone(issue: XdIssue): XdIssueAttachment {
        val source = this
        return XdIssueAttachment.new {
            this.issue = issue
            name = source.name
            author = source.author
            created = source.created
            source.copyContentTo(this)
            permittedGroup.addAll(source.permittedGroup)
            permittedUser.addAll(source.permittedUser)
        }
    }
}

/** A tag of issues; the one named [STAR_NAME] marks the issues its owner watches. */
class XdIssueTag(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", TransientStoreContainer) {
        const val STAR_NAME = "Star"

        /** The tag of [user] named [name], made when he has none and may make tags; null otherwise. */
        fun findOrCreate(user: XdUser, name: String): XdIssueTag? =
            XdIssueTag.filter { (it.owner eq user) and (it.name eq name) }.firstOrNull()
                ?: if (security.hasPermission(user, Permission.CREATE_WATCH_FOLDER)) {
                    XdIssueTag.new {
                        this.name = name
                        this.owner = user
                    }
                } else {
                    null
                }

        /** The star tag of [user], made on first use. */
        fun star(user: XdUser): XdIssueTag = XdIssueTag.filter { (it.owner eq user) and (it.name eq STAR_NAME) }.firstOrNull()
            ?: XdIssueTag.new {
                this.name = STAR_NAME
                this.owner = user
            }
    }

    /** Shares the tag with all users. */
    fun shareWithAll() {
        readers.add(xdAllUsersGroup)
    }
}

/** A saved search of issues. */
class XdSavedQuery(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdSavedQuery>("SavedQuery", TransientStoreContainer)

    var query: String? by xdStringProp()
}

/** The user's profile settings the module reads. */
class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>("UserProfile", TransientStoreContainer)

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    /** 0 for Sunday, 1 for Monday, ...; null when the user did not choose. */
    var firstDayOfWeek: Int? by xdNullableIntProp()
}

/** What the user pinned. */
class XdPinBox(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPinBox>("PinBox", TransientStoreContainer) {
        fun find(user: XdUser): XdPinBox? = XdPinBox.filter { it.owner eq user }.firstOrNull()

        fun findOrNew(user: XdUser): XdPinBox = find(user) ?: new { owner = user }
    }

    var owner: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
}

/** The user that takes the place of a removed user in what he left behind. */
class XdDeletedUser(entity: Entity) : XdUser(entity) {
    companion object : XdSingletonEntityType<XdDeletedUser>("DeletedUser", TransientStoreContainer) {
        override fun XdDeletedUser.initSingleton() {
            login = "deleted_user"
            fullName = "Deleted User"
            isSystem = true
        }
    }
}

/** The user the requirements of the scripts are checked as: one with no rights of his own. */
class XdUndefinedUser(entity: Entity) : XdUser(entity) {
    companion object : XdSingletonEntityType<XdUndefinedUser>("UndefinedUser", TransientStoreContainer) {
        override fun XdUndefinedUser.initSingleton() {
            login = "undefined_user"
            fullName = "Undefined User"
        }
    }
}
