// Stand-in for the host server's users, groups and roles (jetbrains.youtrack.core.persistent.user): entities of the
// in-memory store. The users root (every permission) and guest are made on first use; roles are assigned to a user
// or a group globally (XdGlobalScope) or in a project (XdProjectScope).
package jetbrains.youtrack.core.persistent.user

import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A user or a group: what roles are assigned to. */
abstract class XdAuthorityHolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAuthorityHolder>("AuthorityHolder", TransientStoreContainer)
}

@ApiClass
@ApiDoc("A user.")
open class XdUser(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", TransientStoreContainer) {
        const val ROOT_LOGIN = "root"
        const val GUEST_LOGIN = "guest"

        fun findUser(login: String?): XdUser? = login?.let { XdUser.query(XdUser::login eq it).firstOrNull() }

        /** The administrator, who has every permission; made on first use. */
        val root: XdUser get() = findOrCreate(ROOT_LOGIN, "Root")

        /** The user of the requests that name no user; made on first use. */
        val guest: XdUser get() = findOrCreate(GUEST_LOGIN, "Guest")

        private fun findOrCreate(login: String, fullName: String): XdUser {
            findUser(login)?.let { return it }
            val id = entityStore.transactional(isNew = true) {
                (findUser(login) ?: new {
                    this.login = login
                    this.fullName = fullName
                }).entity.id
            }
            return wrap(entityStore.getEntity(id))
        }
    }

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var login: String by xdRequiredStringProp(unique = true)

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var fullName: String? by xdStringProp()

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var email: String? by xdStringProp()

    var banned: Boolean by xdBooleanProp()

    /** A system user runs imports, integrations and other automations. */
    var isSystem: Boolean by xdBooleanProp("system")

    @JvmName("isSystemUser")
    fun isSystem(): Boolean = isSystem

    val isGuest: Boolean get() = login == GUEST_LOGIN

    @JvmName("isGuestUser")
    fun isGuest(): Boolean = isGuest

    val isRoot: Boolean get() = login == ROOT_LOGIN

    /** The groups the user was added to. */
    val ownGroups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::ownUsers)

    /** The groups of the user, the All Users group included (for all but the guest). */
    val groups: XdQuery<XdUserGroup>
        get() = if (isGuest) ownGroups else ownGroups union XdUserGroup.queryOf(xdAllUsersGroup)

    val userGroupsExcludingAllUserGroups: XdQuery<XdUserGroup>
        get() = ownGroups exclude XdUserGroup.filter { it.allUsersGroup eq true }

    fun getVisibleName(): String = fullName?.takeIf { it.isNotBlank() } ?: login

    fun hasPermission(permission: Permission): Boolean = security.hasPermission(this, permission)

    override fun toString() = "User $login"
}

@ApiClass
@ApiDoc("A group of users.")
class XdUserGroup(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", TransientStoreContainer) {
        const val ALL_USERS_GROUP_NAME = "All Users"

        fun find(name: String): XdUserGroup? = XdUserGroup.filter { it.name eq name }.firstOrNull()

        fun new(name: String): XdUserGroup = new { this.name = name }
    }

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var name: String by xdRequiredStringProp(unique = true)

    /** The group every registered user belongs to. */
    var allUsersGroup: Boolean by xdBooleanProp()

    /** The users added to the group. */
    val ownUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser::ownGroups)

    /** The members of the group: all registered users for the All Users group. */
    val aggregatedUsers: XdQuery<XdUser>
        get() = if (allUsersGroup) XdUser.filter { it.login ne XdUser.GUEST_LOGIN } else ownUsers

    /** The issues visible to this group. */
    val securedIssues: XdMutableQuery<XdIssue> by xdLink0_N(XdIssue::permittedGroup)

    /** The comments visible to this group. */
    val securedComments: XdMutableQuery<XdIssueComment> by xdLink0_N(XdIssueComment::permittedGroup)

    /** The attachments visible to this group. */
    val securedAttachments: XdMutableQuery<XdIssueAttachment> by xdLink0_N(XdIssueAttachment::permittedGroup)

    override fun toString() = "Group $name"
}

class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>("Role", TransientStoreContainer)

    var name: String by xdRequiredStringProp(unique = true)

    /** The names of the permissions of the role, comma separated. */
    private var permissionNames: String? by xdStringProp("permissions")

    val permissions: Set<Permission>
        get() = permissionNames?.split(',')?.filter { it.isNotEmpty() }?.mapTo(LinkedHashSet()) { Permission.valueOf(it) }.orEmpty()

    fun addPermission(permission: Permission) {
        permissionNames = (permissions + permission).joinToString(",") { it.name }
    }

    fun hasPermission(permission: Permission) = permission in permissions
}

/** Where an assigned role applies. */
abstract class XdRoleScope(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRoleScope>("RoleScope", TransientStoreContainer)
}

/** The whole server. */
class XdGlobalScope(entity: Entity) : XdRoleScope(entity) {
    companion object : XdSingletonEntityType<XdGlobalScope>("GlobalScope", TransientStoreContainer)
}

/** One project. */
class XdProjectScope(entity: Entity) : XdRoleScope(entity) {
    companion object : XdNaturalEntityType<XdProjectScope>("ProjectScope", TransientStoreContainer) {
        fun getOrCreate(project: XdProject): XdProjectScope =
            findOrNew(XdProjectScope.filter { it.project eq project }) { this.project = project }
    }

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
}

/** A role given to a user or a group in a scope. */
class XdAssignedRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAssignedRole>("AssignedRole", TransientStoreContainer)

    var holder: XdAuthorityHolder by xdLink1(XdAuthorityHolder, onTargetDelete = OnDeletePolicy.CASCADE)

    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)

    var scope: XdRoleScope by xdLink1(XdRoleScope, onTargetDelete = OnDeletePolicy.CASCADE)
}
