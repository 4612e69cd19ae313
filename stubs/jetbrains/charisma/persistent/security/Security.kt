// Stand-in for the host server's access checks (jetbrains.charisma.persistent.security): assertAccess fails the current
// request with 403 Forbidden when access is not granted; ringApi is the Hub API (see RingApi).
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException

/** Fails with 403 Forbidden unless [granted]. */
fun assertAccess(granted: Boolean) {
    if (!granted) throw ForbiddenException("Access denied")
}

val ringApi = RingApi()
