/*
 * Carries one sensitive project group's name and project keys to and from the script access
 * endpoints.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security

open class SensitiveProjectGroup : DelegateProvider<SensitiveProjectGroup>() {
  /**
   * Every instance carries this same fixed id.
   */
  val id: String = "scriptAccess"

  var name by string()

  /**
   * On output mapGroup fills this list; on save its keys are resolved to projects.
   */
  val projectKeys = mutableListOf<String>()

  fun isAccessible(): Boolean {
    return security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
  }
}
