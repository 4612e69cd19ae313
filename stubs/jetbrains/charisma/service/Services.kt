// Stand-in for the host server's services (jetbrains.charisma.service): the built-in users, the users' profiles, tags,
// and absolute URLs of the server.
package jetbrains.charisma.service

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.user.GeneralUserProfile
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/** The built-in users: the administrator (root) and the user of anonymous requests (guest). */
class UserService {
    val root: XdUser get() = XdUser.root

    val guest: XdUser get() = XdUser.guest
}

val userService = UserService()

/** The general settings of users' profiles; the stand-in host keeps the defaults for everyone. */
class UserProfileService {
    private val defaultProfile = GeneralUserProfile()

    fun getGeneralUserProfile(@Suppress("UNUSED_PARAMETER") user: XdUser?): GeneralUserProfile = defaultProfile
}

val userProfileService = UserProfileService()

@JvmName("userProfileServiceOf")
fun getUserProfileService(): UserProfileService = userProfileService

/** The tags ("watch folders") of users. */
class WatchFolderService {
    /** The tag of [owner] named [name]; made when [create] and there is none. */
    fun getTag(owner: XdUser, name: String, create: Boolean): XdIssueTag? =
        if (create) XdIssueTag.findOrCreate(owner, name)
        else XdIssueTag.filter { (it.owner eq owner) and (it.name eq name) }.firstOrNull()
}

val watchFolderService = WatchFolderService()

/** Absolute URLs of the server, from its base URL. */
class LocationService {
    fun getAbsoluteUrl(path: String): String = (xdNotificationsConfig.baseUrl ?: "").trimEnd('/') + "/" + path.trimStart('/')
}

val locationService = LocationService()
