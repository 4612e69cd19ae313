// Stand-in for the host's REST entity of an article (youtrack.article.gaprest.Article); access follows the host's security.
package jetbrains.youtrack.article.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import kotlinx.dnq.toXd

open class Article : DatabaseEntity() {
    override val xdEntity: XdArticle get() = entity.toXd()

    val idReadable by string()

    val summary by string()

    val project: Project? by directed(Project::class.java)

    override fun isAccessible(): Boolean = security.isAccessible(xdEntity, Operation.READ)

    override fun canUpdate(): Boolean = security.isAccessible(xdEntity, Operation.UPDATE)
}
