/*
 * Converts a user entity into a property map by wrapping its stored entity as a User. Depending on
 * canAccess, the map holds either only the identifying fields or the full profile.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component
class UserSettingMapper : EntitySettingMapper {
    override val entityType: String get() {
        return XdUser.entityType
    }

    override fun map(entity: XdEntity): Map<String, Any?> {
        // Throws ClassCastException for entities that are not users.
        val user = entity as XdUser
        val myUser = XodusDatabase.wrap(User::class.java, user.entity)
        // Without access only the identifying fields are exposed
        if (!myUser.canAccess()) {
            return toMap(myUser, User::`$type`, User::id, User::login, User::ringId)
        }
        return toMap(
            myUser,
            User::`$type`,
            User::id,
            User::name,
            User::login,
            User::ringId,
            User::email,
            User::avatarUrl
        ).apply {
            // The nested group map holds only the id, name and icon. The key is still set, to
            // null, when the user has no issue-related group.
            this["issueRelatedGroup"] = myUser.issueRelatedGroup?.let {
                toMap(
                    it,
                    UserGroup::id,
                    UserGroup::name,
                    UserGroup::icon
                )
            }
        }
    }
}
