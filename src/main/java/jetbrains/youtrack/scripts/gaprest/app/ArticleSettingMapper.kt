/*
 * Turns an article entity into a settings map by wrapping it as an Article and exposing properties
 * according to access.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.article.gaprest.Article
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component
class ArticleSettingMapper : EntitySettingMapper {
    override fun map(entity: XdEntity): Map<String, Any?> {
        val article = XodusDatabase.wrap(Article::class.java, (entity as XdArticle).entity)
        // Without access the summary is left out, so only type, id and readable id are returned.
        if (!article.canAccess()) {
            return toMap(article, Article::`$type`, Article::id, Article::idReadable)
        }
        return toMap(article, Article::`$type`, Article::id, Article::summary, Article::idReadable)
    }

    override val entityType: String
        get() = XdArticle.entityType
}
