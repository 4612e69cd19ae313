// Stand-in for the host's sharing settings (charisma.persistent.visibility): the users and groups an entity is shared
// with, kept in the two links named by the subclass.
package jetbrains.charisma.persistent.visibility

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed_many

open class SharingSettings(usersLinkName: String, groupsLinkName: String) : DatabaseEntity() {
    open var permittedUsers: Collection<User> by directed_many(User::class.java).by(usersLinkName)

    open var permittedGroups: Collection<UserGroup> by directed_many(UserGroup::class.java).by(groupsLinkName)

    override fun updateFrom(that: Entity) {
        apply(that, SharingSettings::permittedUsers)
        apply(that, SharingSettings::permittedGroups)
    }
}
