/*
 * Quick fix that creates a user for a missing login. Only users holding the user-creation
 * permission can use it.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.charisma.user.UserUtil
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix
import org.apache.commons.lang3.StringEscapeUtils

class RegisterUserQuickFix(private val login: String) : QuickFix {
    override val description: String get() {
        // The login is HTML-escaped before it is wrapped in bold markup, so the description is
        // meant to be shown as HTML.
        return localizer.localizedMsg("RegisterUserQuickFix.Create_User_with_Login_{0}", "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(login)}</span>")
    }

    override fun apply() {
        // The check first makes the fix do nothing when the user already exists, for example after
        // it has been applied once.
        if (XdUser.findUser(login) == null) {
            UserUtil.findOrCreateAndImport(login, "", login)
        }
    }

    override fun isAccessible(user: XdUser): Boolean {
        return security.hasPermission(user, Permission.CREATE_USER)
    }
}
