/*
 * Wraps an article entity for scripts, keeping the typed XdArticle alongside the generic entity
 * wrapper.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.article.XdArticle

import kotlinx.dnq.toXd

class ArticleWrapper(iterableWrapperFactory: IterableWrapperFactory, entity: TransientEntity) : PersistentEntityWrapper(iterableWrapperFactory, entity) {

    /**
     * Converted once at construction; isRemoved reads its deleted flag.
     */
    val article: XdArticle = (entity as Entity).toXd()

    @PluginSandbox
    override fun isRemoved(): Boolean = article.deleted
}
