// Stand-in for the host's custom orders (charisma.persistent.sortOrder): a request to move an entity after another one
// in a user's order, and the custom order of the issues of a folder.
package jetbrains.charisma.persistent.sortOrder

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.gap.resource.Entity as ResourceEntity
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity

/** Moves [moved] right after [leading] (to the top when null) in an order kept in the store; without [moved], resets it. */
abstract class EntityInDatabaseEnabledOrder<T : DatabaseEntity, X : XdEntity> : ResourceEntity() {
    @Suppress("UNCHECKED_CAST")
    open val leading: T? get() = gapValues["leading"] as T?

    @Suppress("UNCHECKED_CAST")
    open val moved: T? get() = gapValues["moved"] as T?

    /** The entity the order is kept for (null: the current user's own). */
    abstract fun getKey(): XdEntity?

    abstract fun doMove(leading: X?, moved: X)

    abstract fun unwrapLeading(): X?

    abstract fun unwrapMoved(): X

    abstract fun findLeading(entity: T?): T?

    abstract fun findMoved(entity: T): T

    abstract fun getSortedElementsCount(): Int

    abstract fun resetOrder()

    override fun updateFrom(that: ResourceEntity) {
        @Suppress("UNCHECKED_CAST")
        that as EntityInDatabaseEnabledOrder<T, X>
        val moved = that.moved
        if (moved == null) {
            resetOrder()
            return
        }
        gapValues["leading"] = findLeading(that.leading)
        gapValues["moved"] = findMoved(moved)
        doMove(unwrapLeading(), unwrapMoved())
    }
}

/** Applies a folder's custom order to its issues. */
interface OrderedIssuesProvider {
    fun applyCustomOrder(issues: EntityIterable, anchor: Entity?): EntityIterable
}

interface HierarchyRootsOrderProvider {
    fun getOrderedIssuesProvider(folder: XdIssueFolder?): OrderedIssuesProvider
}

/** The host keeps no custom issue orders here: issues stay in the order they were found in. */
val hierarchyRootsOrderProvider: HierarchyRootsOrderProvider = object : HierarchyRootsOrderProvider {
    private val inFoundOrder = object : OrderedIssuesProvider {
        override fun applyCustomOrder(issues: EntityIterable, anchor: Entity?): EntityIterable = issues
    }

    override fun getOrderedIssuesProvider(folder: XdIssueFolder?): OrderedIssuesProvider = inFoundOrder
}
