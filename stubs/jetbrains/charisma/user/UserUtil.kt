// Stand-in for the host server's user registration (jetbrains.charisma.user.UserUtil): finds a user by login or
// registers a new one (the stand-in host has no Hub to import users from).
package jetbrains.charisma.user

import jetbrains.youtrack.core.persistent.user.XdUser

object UserUtil {
    @JvmStatic
    fun findOrCreateAndImport(login: String, email: String?, fullName: String?): XdUser =
        XdUser.findUser(login) ?: XdUser.new {
            this.login = login
            this.email = email?.takeIf { it.isNotEmpty() }
            this.fullName = fullName
        }
}
