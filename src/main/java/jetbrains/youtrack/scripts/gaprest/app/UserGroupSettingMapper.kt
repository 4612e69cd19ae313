/*
 * Converts a user group entity into a property map by wrapping its stored entity as a UserGroup
 * and naming the properties that toMap copies.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component
class UserGroupSettingMapper : EntitySettingMapper {
    override val entityType: String get() {
        return XdUserGroup.entityType
    }

    override fun map(entity: XdEntity): Map<String, Any?> {
        // The cast throws ClassCastException for any entity that is not an XdUserGroup.
        val group = entity as XdUserGroup
        val myGroup = XodusDatabase.wrap(UserGroup::class.java, group.entity)
        return toMap(
            myGroup,
            UserGroup::`$type`,
            UserGroup::id,
            UserGroup::ringId,
            UserGroup::name,
            UserGroup::icon,
            UserGroup::allUsersGroup
        )
    }
}
