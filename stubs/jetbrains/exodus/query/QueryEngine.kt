// Stand-in for the Xodus query engine and its query tree: the nodes test the entities of the in-memory store one by one.
package jetbrains.exodus.query

import com.jetbrains.teamsys.dnq.database.EntityIterableImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

/** The property has the value (a missing property equals null; strings compare ignoring case, as in filters). */
class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val actual = entity.getProperty(name)
        return if (actual is String && value is String) actual.equals(value, ignoreCase = true) else actual == value
    }
}

/** The link points to the entity (a null entity: the link is empty). */
class LinkEqual(val name: String, val to: Entity?) : NodeBase() {
    override fun matches(entity: Entity) = if (to == null) entity.getLinks(name).isEmpty else entity.getLinks(name).contains(to)
}

class And(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
}

class Or(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

/** The entity is among the given ones. */
class IterableDecorator(private val iterable: Iterable<Entity>) : NodeBase() {
    override fun matches(entity: Entity) = iterable.contains(entity)
}

/** Some entity behind the link matches the decorated node. */
class LinksEqualDecorator(val linkName: String, val decorated: NodeBase, val linkEntityType: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLinks(linkName).any { it.type == linkEntityType && decorated.matches(it) }
}

/** A node that tests the entity with a function. */
class PredicateNode(private val predicate: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = predicate(entity)
}

class QueryEngine(private val store: TransientEntityStoreImpl) {
    /** The entities of the type (and of its subtypes) that match the node. */
    fun query(entityType: String, tree: NodeBase): EntityIterable = EntityIterableImpl {
        store.modelMetaData.getSubTypes(entityType).asSequence().flatMap { entitiesOfType(it) }.filter { tree.matches(it) }
    }

    /** The entities of exactly this type, as the current thread sees them. */
    fun entitiesOfType(entityType: String): Sequence<Entity> = store.ids(entityType).map { store.entity(it) }
}
