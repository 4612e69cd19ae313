// Stand-in for the host server's article comments (jetbrains.youtrack.article.persistent): an entity of the
// in-memory store.
package jetbrains.youtrack.article.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

class XdArticleComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdArticleComment>("ArticleComment", TransientStoreContainer) {
        fun new(text: String, article: XdArticle, author: XdUser): XdArticleComment = new {
            this.text = text
            this.article = article
            this.author = author
            this.created = System.currentTimeMillis()
        }
    }

    var text: String? by xdBlobStringProp()

    var article: XdArticle by xdLink1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)

    var author: XdUser? by xdLink0_1(XdUser)

    var created: Long by xdLongProp()

    var usesMarkdown: Boolean by xdBooleanProp()
}
