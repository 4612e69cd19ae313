// Stand-in for the host server's widget embeddings (jetbrains.charisma.persistent.app): a widget of an app placed on a
// target (a dashboard, an issue's text, ...), under a key unique on its target, with the JSON of its settings kept as a cache.
package jetbrains.charisma.persistent.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import jetbrains.exodus.entitystore.EntityIterable
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import java.util.UUID

abstract class XdAbstractWidgetEmbedding<T : XdEntity>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractWidgetEmbedding<*>>("AbstractWidgetEmbedding", TransientStoreContainer) {
        /** [count] new keys for embeddings. */
        fun generateWidgetEmbeddingKeys(count: Int): List<String> = List(count) { UUID.randomUUID().toString() }
    }

    abstract var targetEntity: T

    var widget: XdWidget by xdLink1(XdWidget, onTargetDelete = OnDeletePolicy.CASCADE)

    var key: String by xdRequiredStringProp()

    /** The settings of the embedding as JSON, as last computed. */
    var settingsJsonCache: String? by xdBlobStringProp()

    /** A new embedding of the entity class [embeddingClass] with the widget, key and settings cache of this one. */
    fun <E : XdAbstractWidgetEmbedding<*>> clone(embeddingClass: Class<E>): E {
        val entityType = XdModel.hierarchy.values.first { it.entityType.javaClass == embeddingClass }.entityType
        @Suppress("UNCHECKED_CAST")
        val clone = entityType.new() as E
        clone.widget = widget
        clone.key = key
        clone.settingsJsonCache = settingsJsonCache
        return clone
    }
}

/** A widget embedded into the text (markdown) of an issue. */
class XdIssueWidgetEmbedding(entity: Entity) : XdAbstractWidgetEmbedding<XdIssue>(entity) {
    companion object : XdNaturalEntityType<XdIssueWidgetEmbedding>("IssueWidgetEmbedding", TransientStoreContainer)

    override var targetEntity: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
}

/** The widgets embedded into the text of an issue: adding one places it on the issue, removing one deletes it. */
private class MarkdownEmbeddings(private val issue: XdIssue) : XdMutableQuery<XdIssueWidgetEmbedding> {
    private val query: XdQuery<XdIssueWidgetEmbedding> get() = XdIssueWidgetEmbedding.filter { it.targetEntity eq issue }

    override val entityType: XdEntityType<XdIssueWidgetEmbedding> get() = XdIssueWidgetEmbedding

    override val entityIterable: EntityIterable get() = query.entityIterable

    override fun add(entity: XdIssueWidgetEmbedding) {
        entity.targetEntity = issue
    }

    override fun remove(entity: XdIssueWidgetEmbedding) {
        if (entity.targetEntity == issue) entity.delete()
    }

    override fun clear() = query.toList().forEach { it.delete() }
}

/** The widgets embedded into the text of the issue. */
fun XdIssue.getMarkdownEmbeddings(): XdMutableQuery<XdIssueWidgetEmbedding> = MarkdownEmbeddings(this)
