/*
 * Quick fix that creates a user group with the given name, offered only to users allowed to create
 * user groups.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix

class CreateUserGroupQuickFix(private val groupName: String) : QuickFix {
  override val description: String
    get() = localizer.localizedMsg("CreateUserGroupQuickFix.Create_new_UserGroup_{0}", groupName)

  override fun apply() {
    // Looks the name up first, so applying the fix when the group already exists does nothing and
    // adds no duplicate.
    val group = XdUserGroup.find(groupName)
    if (group == null) {
      XdUserGroup.new(groupName)
    }
  }

  override fun isAccessible(user: XdUser): Boolean {
    return security.hasPermission(user, Permission.CREATE_USERGROUP)
  }
}
