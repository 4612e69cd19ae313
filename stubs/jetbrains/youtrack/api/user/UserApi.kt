// Stand-in for the host server's user API (jetbrains.youtrack.api.user): the general settings of a user's profile, and
// the handlers the host calls when users or groups are merged or deleted (by ascending priority).
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import org.joda.time.DateTimeZone
import java.util.Locale

class GeneralUserProfile(
    val locale: Locale = Locale.ENGLISH,
    val timeZone: DateTimeZone = DateTimeZone.UTC,
    val dateFieldFormat: String? = null
)

interface UserMergeHandler {
    val priority: Int

    fun userMerged(from: XdUser, into: XdUser)

    fun userDeleted(deleted: XdUser, successor: XdUser)
}

interface UserGroupMergeHandler {
    fun groupMerged(from: XdUserGroup, to: XdUserGroup)

    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)

    fun hasUsages(group: XdUserGroup): Boolean
}
