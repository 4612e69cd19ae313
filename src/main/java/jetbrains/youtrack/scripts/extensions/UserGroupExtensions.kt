package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/**
 * Finds a group by the name.
 *
 * @param name The name of the group to search for.
 * @return The specified user group, or `null` when a group with the specified name is not found.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Finds a group by name.")
@ApiDocReturns("The specified user group, or null when a group with the specified name is not found.")
fun XdUserGroup.Companion.findByName(
  @ApiDoc("The name of the group to search for.") name: String
): XdUserGroup? {
  // Returns only the first match if several groups share the name.
  return filter { it.name eq name }.firstOrNull()
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdUserGroup.addRole(role: XdRole, project: XdProject?) {
  // Every call creates a new assignment; nothing here looks for an existing one with the same role
  // and scope.
  XdAssignedRole.new {
    this.holder = this@addRole
    this.role = role
    // A null project, or a project scope that getOrCreate does not return, makes the role apply
    // globally rather than failing.
    this.scope = if (project != null) XdProjectScope.getOrCreate(project) ?: XdGlobalScope.get() else XdGlobalScope.get()
  }
}

/**
 * The All Users group.
 */
@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc("The All Users group.")
val XdUserGroup.Companion.allUsersGroup: XdUserGroup
  get() = xdAllUsersGroup
