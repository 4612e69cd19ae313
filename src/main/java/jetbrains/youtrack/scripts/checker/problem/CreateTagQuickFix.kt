/*
 * Quick fix that finds or creates a tag for the logged-in user and shares it with everyone. It is
 * offered only to users who may both create and share tags.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix

class CreateTagQuickFix(private val tagName: String) : QuickFix {
  override val description: String
    get() = localizer.localizedMsg("CreateTagQuickFix.Create_tag_with_name_{0}_visible_to", tagName)

  override fun apply() {
    // Uses the logged-in user, not the user checked in isAccessible, and the safe call skips
    // sharing when no tag comes back.
    val tag = XdIssueTag.findOrCreate(loggedInUser, tagName)
    tag?.shareWithAll()
  }

  /**
   * Both permissions are needed because apply both creates and shares.
   */
  override fun isAccessible(user: XdUser): Boolean {
    return security.hasPermission(user, Permission.CREATE_WATCH_FOLDER) &&
        security.hasPermission(user, Permission.SHARE_WATCH_FOLDER)
  }
}
