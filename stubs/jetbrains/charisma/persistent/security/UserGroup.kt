// Stand-in for the host's REST entity of a user group (charisma.persistent.security.UserGroup).
package jetbrains.charisma.persistent.security

import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.toXd

open class UserGroup : DatabaseEntity() {
    override val xdEntity: XdUserGroup get() = entity.toXd()

    val name by string()

    val icon by string()

    val ringId by string()

    val allUsersGroup by boolean()

    override fun isAccessible(): Boolean = security.isAccessible(xdEntity, Operation.READ)
}
