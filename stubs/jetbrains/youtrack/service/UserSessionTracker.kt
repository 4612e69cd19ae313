// Stand-in for the host server's tracker of user sessions (jetbrains.youtrack.service.userSessionTracker). The stand-in
// host keeps no sessions, so no user counts as online.
package jetbrains.youtrack.service

import jetbrains.youtrack.core.persistent.user.XdUser

class UserSessionTracker {
    fun isOnline(@Suppress("UNUSED_PARAMETER") user: XdUser): Boolean = false
}

val userSessionTracker = UserSessionTracker()
