// Stand-in for the host server's security (jetbrains.youtrack.core.security): permissions granted through roles
// assigned to users and groups (globally or in a project), the per-type access rules of the entities, and the user
// the current thread runs as.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdAuthorityHolder
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.security.issueSecurity
import jetbrains.youtrack.persistent.security.projectSecurity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import mu.KLogging
import org.springframework.beans.factory.InitializingBean
import java.util.concurrent.ConcurrentHashMap

enum class Operation { READ, READ_BASIC, CREATE, UPDATE, DELETE }

val Operation.isRead: Boolean get() = this == Operation.READ || this == Operation.READ_BASIC

enum class Permission(
    val key: String,
    val visibleName: String,
    val description: String,
    val operation: Operation,
    /** A global permission is granted in the global scope only; the others are granted per project. */
    val isGlobal: Boolean,
    /** The entity type the permission is about, if any. */
    val persistentClass: String?
) {
    READ_PROJECT("jetbrains.jetpass.project-read", "Read Project", "View the project", Operation.READ, false, "Project"),
    UPDATE_PROJECT("jetbrains.jetpass.project-update", "Update Project", "Change the settings of the project", Operation.UPDATE, false, "Project"),
    READ_ISSUE("jetbrains.youtrack.issue-read", "Read Issue", "View the issues of the project", Operation.READ, false, "Issue"),
    CREATE_ISSUE("jetbrains.youtrack.issue-create", "Create Issue", "Create issues in the project", Operation.CREATE, false, "Issue"),
    UPDATE_ISSUE("jetbrains.youtrack.issue-update", "Update Issue", "Change the issues of the project", Operation.UPDATE, false, "Issue"),
    CREATE_ARTICLE("jetbrains.youtrack.article-create", "Create Article", "Create articles in the project", Operation.CREATE, false, "Article"),
    CREATE_PROJECT("jetbrains.jetpass.project-create", "Create Project", "Create projects", Operation.CREATE, true, "Project"),
    CREATE_WATCH_FOLDER("jetbrains.youtrack.watchFolder-create", "Create Watch Folder", "Create tags and saved searches", Operation.CREATE, true, "IssueFolder"),
    SHARE_WATCH_FOLDER("jetbrains.youtrack.watchFolder-share", "Share Watch Folder", "Share tags and saved searches with others", Operation.UPDATE, true, "IssueFolder"),
    CREATE_USER("jetbrains.jetpass.user-create", "Create User", "Create user accounts", Operation.CREATE, true, "User"),
    CREATE_USERGROUP("jetbrains.jetpass.group-create", "Create Group", "Create user groups", Operation.CREATE, true, "UserGroup"),
    ADMIN_READ_APP("jetbrains.youtrack.admin-read", "Read Settings", "View the settings of the application", Operation.READ, true, null),
    ADMIN_UPDATE_APP("jetbrains.youtrack.admin-update", "Update Settings", "Change the settings of the application", Operation.UPDATE, true, null);

    companion object
}

/** The roles every installation has, with their permissions. */
enum class DefaultRole(val roleName: String, vararg permissions: Permission) {
    CONTRIBUTOR("Developer", Permission.READ_PROJECT, Permission.READ_ISSUE, Permission.CREATE_ISSUE, Permission.UPDATE_ISSUE,
        Permission.CREATE_ARTICLE),
    PROJECT_ADMIN("Project Admin", Permission.READ_PROJECT, Permission.UPDATE_PROJECT, Permission.READ_ISSUE,
        Permission.CREATE_ISSUE, Permission.UPDATE_ISSUE, Permission.CREATE_ARTICLE);

    val permissions: List<Permission> = permissions.toList()
}

/**
 * The access rule of the entities of one type (and of the types below it). Implementations are Spring beans; each
 * registers itself with [security] once Spring has set it up.
 */
interface PerTypeEntitySecurity<T : XdEntity> : InitializingBean {
    val xdEntityType: XdEntityType<T>

    fun isAccessible(xdEntity: T, operation: Operation, user: XdUser): Boolean

    override fun afterPropertiesSet() = security.register(this)
}

class Security {
    companion object : KLogging()

    private val perTypeSecurities = ConcurrentHashMap<String, PerTypeEntitySecurity<*>>()

    fun register(typeSecurity: PerTypeEntitySecurity<*>) {
        perTypeSecurities[typeSecurity.xdEntityType.entityType] = typeSecurity
        logger.debug { "Access rule of ${typeSecurity.xdEntityType.entityType}: ${typeSecurity.javaClass.simpleName}" }
    }

    /**
     * Whether [user] has [permission]: the root user has all of them; the others have those of the roles assigned to
     * them or to their groups, in the global scope or, for a project permission, in [project] (in any project when
     * [project] is null).
     */
    fun hasPermission(user: XdUser?, permission: Permission, project: XdProject? = null): Boolean {
        if (user == null) return false
        if (user.isRoot) return true
        if (user.banned) return false
        return assignedRoles(user).any { assigned ->
            assigned.role.hasPermission(permission) && assigned.appliesTo(project, permission.isGlobal)
        }
    }

    /** Whether [role] is assigned to [user] (or to a group of his) in any scope. */
    fun hasRole(user: XdUser, role: XdRole): Boolean = assignedRoles(user).any { it.role == role }

    /** Whether [role] is assigned to [user] (or to a group of his) globally or in [project]. */
    fun hasRole(user: XdUser, project: XdProject?, role: XdRole): Boolean =
        assignedRoles(user).any { it.role == role && it.appliesTo(project, project == null) }

    /** Whether [user] may do [operation] on [xdEntity], by the access rule of its type. */
    fun isAccessible(xdEntity: XdEntity, operation: Operation, user: XdUser = loggedInUser): Boolean {
        val typeSecurity = typeSecurityOf(xdEntity.entity.type)
        if (typeSecurity != null) {
            @Suppress("UNCHECKED_CAST")
            return (typeSecurity as PerTypeEntitySecurity<XdEntity>).isAccessible(xdEntity, operation, user)
        }
        return when (xdEntity) {
            is XdProject -> projectSecurity.isAccessible(xdEntity, operation, user)
            is XdIssue -> issueSecurity.isAccessible(xdEntity, operation, user)
            is XdIssueComment -> issueSecurity.isAccessible(xdEntity.issue, operation, user) &&
                (!operation.isRead || issueSecurity.isVisible(xdEntity.permittedGroup, xdEntity.permittedUser, xdEntity.author, user))
            is XdIssueAttachment -> issueSecurity.isAccessible(xdEntity.issue, operation, user) &&
                (!operation.isRead || issueSecurity.isVisible(xdEntity.permittedGroup, xdEntity.permittedUser, xdEntity.author, user))
            // what has no rule of its own can be read by all and changed by the administrators
            else -> operation.isRead || hasPermission(user, Permission.ADMIN_UPDATE_APP)
        }
    }

    private fun typeSecurityOf(entityType: String): PerTypeEntitySecurity<*>? {
        var node = XdModel[entityType]
        if (node == null) return perTypeSecurities[entityType]
        while (node != null) {
            perTypeSecurities[node.entityType.entityType]?.let { return it }
            node = node.parentNode
        }
        return null
    }

    private fun assignedRoles(user: XdUser): Sequence<XdAssignedRole> {
        val holders: Set<XdAuthorityHolder> = (sequenceOf<XdAuthorityHolder>(user) + user.groups.asSequence()).toSet()
        return XdAssignedRole.filter { it.holder isIn holders }.asSequence()
    }

    private fun XdAssignedRole.appliesTo(project: XdProject?, globalOnly: Boolean): Boolean = when (val scope = scope) {
        is XdGlobalScope -> true
        is XdProjectScope -> !globalOnly && (project == null || scope.project == project)
        else -> false
    }
}

val security = Security()

/** Whether [user] may do [operation] on the entity. */
fun XdEntity.isAccessible(operation: Operation = Operation.READ, user: XdUser = loggedInUser): Boolean =
    security.isAccessible(this, operation, user)

/**
 * The user the current thread runs as: the request's user (set by the web layer), replaced for a while by a
 * temporary principal. A temporary server principal (no user given) is the root user.
 */
class PrincipalManager {
    private val requestUser = ThreadLocal<XdUser?>()
    private val temporaryPrincipals = ThreadLocal.withInitial { ArrayDeque<XdUser?>() }

    /** Sets the user of the current request or job thread; null when the thread runs for nobody. */
    fun setPrincipal(user: XdUser?) {
        if (user == null) requestUser.remove() else requestUser.set(user)
    }

    /** Makes [user] (the root user when null) the current user until [unsetTemporaryServerPrincipal]; calls nest. */
    fun setTemporaryServerPrincipal(user: XdUser?) {
        temporaryPrincipals.get().addLast(user)
    }

    fun unsetTemporaryServerPrincipal() {
        temporaryPrincipals.get().removeLastOrNull()
    }

    /** The current user, or null when the thread runs for nobody. */
    fun getPrincipal(): XdUser? {
        val temporary = temporaryPrincipals.get()
        if (temporary.isNotEmpty()) return temporary.last() ?: XdUser.root
        return requestUser.get()
    }
}

val principalManager = PrincipalManager()

/** The user the current thread runs as, or null when it runs for nobody (a background job). */
val loggedInUserOrNull: XdUser?
    @JvmName("loggedInUserOrNullValue") get() = principalManager.getPrincipal()

/** The user the current thread runs as; a thread that runs for nobody runs as the root user. */
val loggedInUser: XdUser
    @JvmName("loggedInUserValue") get() = loggedInUserOrNull ?: XdUser.root

val xdLoggedInUserOrNull: XdUser? get() = loggedInUserOrNull

fun getLoggedInUser(): XdUser = loggedInUser

fun getLoggedInUserOrNull(): XdUser? = loggedInUserOrNull
