// Stand-in for the host's REST entity of an issue (charisma.persistent.Issue); access follows the host's security.
package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import kotlinx.dnq.toXd

open class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue get() = entity.toXd()

    val idReadable by string()

    val summary by string()

    val project: Project? by directed(Project::class.java)

    override fun isAccessible(): Boolean = security.isAccessible(xdEntity, Operation.READ)

    override fun canUpdate(): Boolean = security.isAccessible(xdEntity, Operation.UPDATE)
}
