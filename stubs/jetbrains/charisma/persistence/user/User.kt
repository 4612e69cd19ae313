// Stand-in for the host's REST entity of a user (charisma.persistence.user.User).
package jetbrains.charisma.persistence.user

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.service.userService
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import kotlinx.dnq.toXd

open class User : DatabaseEntity() {
    override val xdEntity: XdUser get() = entity.toXd()

    val login by string()

    val name by string().by("fullName")

    val email by string()

    val ringId by string()

    val avatarUrl by string()

    val guest: Boolean get() = xdEntity == userService.guest

    val issueRelatedGroup: UserGroup? by directed(UserGroup::class.java)

    override fun isAccessible(): Boolean = security.isAccessible(xdEntity, Operation.READ)
}
