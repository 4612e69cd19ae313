/*
 * Extension members that workflow and plugin scripts use to find projects, users and roles, and to
 * read project keys, saved-search names, system-user flags and group members. Role creation
 * follows a single pattern: look the role up by name, flush, create it, pass it to the
 * RingImporter bean, and flush again. A second call with the same name finds the stored role
 * instead of creating another. The markdown members are fixed stubs, so scripts that still call
 * them keep working.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.toXd
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/** XdProject **/

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Finds a project by name.")
@ApiDocReturns("The project, or null when there are no projects with the specified name.")
fun XdProject.Companion.findByName(@ApiDoc("The name of the project to search for.") name: String?): XdProject? {
  // A null name returns null without running a query. If several projects share the name, only the
  // first match is returned.
  return name?.let { XdProject.query(XdProject::name eq it).firstOrNull() }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The ID of the project. Use instead of project.shortName, which is deprecated.")
val XdProject.key: String
  get() {
    // Returns shortName unchanged, so the key and shortName always agree.
    return shortName
  }

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
fun XdProject.getUser(login: String): XdUser? {
  // The receiver project is not part of the query, so the lookup runs over all users by exact
  // login.
  return XdUser.query(XdUser::login eq login).firstOrNull()
}

/** XdSavedQuery **/

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The name of the saved search.")
@ApiDocReturns("")
val XdSavedQuery.name: String
  get() {
    return this.name
  }

/** XdUser **/

@ApiMethod(scopes = [ApiScope.WORKFLOW], name = "isSystem")
@ApiDoc("When `true`, the user functions as a system user. System users are user accounts utilized for running imports, integrations, and other automations.")
@ApiDocReturns("")
@ApiSince("2022.2")
@ApiVisualIgnore
val XdUser.isSystemUser: Boolean
  get() {
    return isSystem
  }

/** XdUserGroup **/

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("A list of users who are members of the group.")
val XdUserGroup.users: Iterable<XdUser>
  get() {
    return aggregatedUsers.asIterable()
  }

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Field type. Used when defining rule requirements.")
@ApiVisualIgnore
val XdUserGroup.Companion.fieldType: String
  get() {
    // Appends a suffix to the entity type name, so an entity type "T" gives "T.fieldType".
    return entityType + ".fieldType"
  }

/** XdRole **/

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdRole.Companion.findOrCreate(name: String): XdRole {
  // Matches by exact name. An existing role is returned as is, with no import or flush.
  var role = XdRole.query(XdRole::name eq name).firstOrNull()
  if (role == null) {
    // Pending changes are flushed before the new role is built, and again after the import.
    flush()
    role = XdRole.new { this.name = name }
    val ringImporter = ServiceLocator.getBean<RingImporter>()
    // The importer's result replaces the local reference, so the caller gets the role the importer
    // returned.
    role = ringImporter.importRole(role.entity).toXd()
    flush()
  }

  return role
}

/**
 * The developer role is the CONTRIBUTOR default role, looked up by its roleName.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdRole.Companion.findOrCreateDeveloper(): XdRole = findOrCreateDefaultRole(
  DefaultRole.CONTRIBUTOR
)

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdRole.Companion.findOrCreateProjectAdmin(): XdRole = findOrCreateDefaultRole(
  DefaultRole.PROJECT_ADMIN
)

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdRole.Companion.find(name: String): XdRole? {
  // Unlike findOrCreate, this never creates anything and returns null when no role has the name.
  return XdRole.query(XdRole::name eq name).firstOrNull()
}

/**
 * Works like findOrCreate, but also grants each of the default role's permissions before import.
 * Permissions are set only when the role is created, so a role that already has this name is
 * returned unchanged.
 */
private fun findOrCreateDefaultRole(defaultRole: DefaultRole): XdRole {
  val name = defaultRole.roleName
  var role = XdRole.query(XdRole::name eq name).firstOrNull()
  if (role == null) {
    flush()
    role = XdRole.new { this.name = name }
    for (permission in defaultRole.permissions) {
      role.addPermission(permission)
    }
    val ringImporter = ServiceLocator.getBean<RingImporter>()
    role = ringImporter.importRole(role.entity).toXd()
    flush()
  }

  return role
}

/** XdIssue **/

@ApiMethod(scopes = [])
@ApiVisualIgnore
@Deprecated("Scripting API backward compatibility only")
@ApiJsDocIgnore
val XdIssue.isUsingMarkdown: Boolean
  get() {
    // Always true, whatever was passed to setUsingMarkdown.
    return true
  }

/**
 * Does nothing; the argument is ignored.
 */
@ApiMethod(scopes = [])
@ApiVisualIgnore
@Deprecated("Scripting API backward compatibility only")
@ApiJsDocIgnore
fun XdIssue.setUsingMarkdown(v: Boolean) {
}

/** XdIssueComment **/

@ApiMethod(scopes = [])
@ApiVisualIgnore
@Deprecated("Scripting API backward compatibility only")
@ApiJsDocIgnore
val XdIssueComment.isUsingMarkdown: Boolean
  get() {
    // Always true, and the setter below ignores its argument.
    return true
  }

@ApiMethod(scopes = [])
@ApiVisualIgnore
@Deprecated("Scripting API backward compatibility only")
@ApiJsDocIgnore
fun XdIssueComment.setUsingMarkdown(v: Boolean) {
}

/**
 * True when at least one plugged data container found for this document has external references.
 * False when there are no containers or all have empty references.
 */
fun XdProjectDocument.hasExternalReference(): Boolean = XdPluggedDataContainer.findAllContainers(this)
  .filter { it.externalReferences.isNotEmpty() }
  .any()
