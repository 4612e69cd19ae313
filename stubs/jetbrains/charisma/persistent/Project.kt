// Stand-in for the host's REST entity of a project (charisma.persistent.Project), the element the project plugin
// resources hang under; access follows the host's security of the project.
package jetbrains.charisma.persistent

import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.toXd

open class Project : DatabaseEntity() {
    override val xdEntity: XdProject get() = entity.toXd()

    val shortName by string()

    val name by string()

    val icon by string()

    override fun isAccessible(): Boolean = security.isAccessible(xdEntity, Operation.READ)

    override fun canUpdate(): Boolean = security.isAccessible(xdEntity, Operation.UPDATE)

    fun canUpdateSettings(): Boolean = canUpdate()

    fun assertUpdateSettingsAccess() {
        if (!canUpdateSettings()) throw ForbiddenException("You have no permission to update the settings of the project $shortName")
    }
}
