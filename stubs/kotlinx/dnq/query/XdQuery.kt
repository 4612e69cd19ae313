// Stand-in for Xodus DNQ's typed queries (the maker's library). A query is a lazy, re-iterable sequence of entities
// of the in-memory store; filters are evaluated entity by entity.
package kotlinx.dnq.query

import com.jetbrains.teamsys.dnq.database.EntityIterableImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PredicateNode
import jetbrains.exodus.query.PropertyEqual
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>

    val entityIterable: EntityIterable
}

/** The many side of a link: a query that can be changed. */
interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(entity: T)

    fun remove(entity: T)

    fun clear()

    operator fun plusAssign(entity: T) = add(entity)
}

open class XdQueryImpl<out T : XdEntity>(override val entityType: XdEntityType<T>, private val source: () -> Sequence<Entity>) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = EntityIterableImpl(source)

    override fun toString() = "XdQuery<${entityType.entityType}>"
}

internal fun <T : XdEntity> XdQuery<T>.entities(): Sequence<Entity> = entityIterable.asSequence()

private fun <T : XdEntity> XdQuery<T>.derive(transform: (Sequence<Entity>) -> Sequence<Entity>): XdQuery<T> =
    XdQueryImpl(entityType) { transform(entities()) }

// --- building queries

/** The result of a condition tested on one entity in a filter. */
class XdSearchingNode(val matches: Boolean) {
    /**
     * A node holds an already computed Boolean, so both sides of and/or are evaluated before they
     * are combined, unlike Xodus DNQ, where a node wraps a query tree that is evaluated later.
     */
    infix fun and(other: XdSearchingNode) = XdSearchingNode(matches && other.matches)

    infix fun or(other: XdSearchingNode) = XdSearchingNode(matches || other.matches)

    operator fun not() = XdSearchingNode(!matches)
}

/** The conditions of a filter. The filter calls its clause with each entity; the conditions compare actual values. */
object FilteringContext {
    infix fun <T> T?.eq(value: T?) : XdSearchingNode = XdSearchingNode(valuesEqual(this, value))

    infix fun <T> T?.ne(value: T?) : XdSearchingNode = XdSearchingNode(!valuesEqual(this, value))

    infix fun <T : Comparable<T>> T?.lt(value: T) : XdSearchingNode = XdSearchingNode(this != null && this < value)

    infix fun <T : Comparable<T>> T?.between(range: Pair<T, T>) : XdSearchingNode = XdSearchingNode(this != null && this >= range.first && this <= range.second)

    infix fun <T> T?.isIn(values: Iterable<T?>) : XdSearchingNode = XdSearchingNode(values.any { valuesEqual(this, it) })

    infix fun String?.startsWith(prefix: String?) : XdSearchingNode = XdSearchingNode(this != null && prefix != null && this.startsWith(prefix, ignoreCase = false))

    infix fun String?.contains(part: String?) : XdSearchingNode = XdSearchingNode(this != null && part != null && this.contains(part, ignoreCase = true))

    infix fun <T : XdEntity> XdQuery<T>.contains(entity: T?) : XdSearchingNode = XdSearchingNode(entity != null && entities().any { it == entity.entity })

    infix fun <T : XdEntity> XdQuery<T>.containsIn(values: Iterable<T>) : XdSearchingNode = XdSearchingNode(values.any { value -> entities().any { it == value.entity } })

    fun <T : XdEntity> XdQuery<T>.isEmpty() : XdSearchingNode = XdSearchingNode(entities().none())

    fun <T : XdEntity> XdQuery<T>.isNotEmpty() : XdSearchingNode = XdSearchingNode(entities().any())

    fun not(node: XdSearchingNode): XdSearchingNode = !node

    // the same conditions called with the value first
    @JvmName("eqValues")
    fun <T> eq(value: T?, other: T?): XdSearchingNode = value eq other

    @JvmName("queryContains")
    fun <T : XdEntity> contains(query: XdQuery<T>, entity: T?): XdSearchingNode = query contains entity

    private fun valuesEqual(a: Any?, b: Any?) = when {
        a is String && b is String -> a.equals(b, ignoreCase = true)
        else -> a == b
    }
}

/**
 * The clause is run on every entity with its actual values, so any Kotlin code in it takes effect
 * and each condition is a plain Boolean; Xodus DNQ runs the clause only to build a query tree from
 * the FilteringContext conditions, which the database then evaluates.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = derive { entities ->
    entities.filter { entity ->
        try {
            FilteringContext.clause(entity.toXd()).matches
        } catch (e: NullPointerException) {
            false // a path through an empty link matches nothing
        }
    }
}

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

infix fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { entities -> entities.filter { node.matches(it) } }

infix fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

@JvmName("propertyEq")
infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.eq(value: T?): NodeBase = PropertyEqual(getDBName(), value)

@JvmName("linkEq")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.eq(value: T?): NodeBase = LinkEqual(getDBName(), value?.entity)

/** For property references whose types are not known: a link when the value is an entity, else a property. */
@JvmName("anyEq")
infix fun KProperty1<*, *>.eq(value: Any?): NodeBase = when (value) {
    is XdEntity -> LinkEqual(getDBName(), value.entity)
    is Entity -> LinkEqual(getDBName(), value)
    else -> PropertyEqual(getDBName(), value as Comparable<*>?)
}

@JvmName("propertyNe")
infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.ne(value: T?): NodeBase {
    val name = getDBName()
    return PredicateNode { it.getProperty(name) != value }
}

/** The many-link holds the entity. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T): NodeBase = LinkEqual(getDBName(), entity.entity)

/** The many-link holds some entity. */
val <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.isNotEmpty: NodeBase
    @JvmName("linkIsNotEmpty") get() {
        val name = getDBName()
        return PredicateNode { !it.getLinks(name).isEmpty }
    }

/** The property's value contains the text. */
fun <R : XdEntity> KProperty1<R, String?>.contains(value: String, ignoreCase: Boolean): NodeBase {
    val name = getDBName()
    return PredicateNode { (it.getProperty(name) as? String)?.contains(value, ignoreCase) == true }
}

infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)

infix fun NodeBase.or(other: NodeBase): NodeBase = Or(this, other)

// --- reading queries

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities().map { it.toXd<T>() }

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = object : Iterable<T> {
    override fun iterator() = this@asIterable.asSequence().iterator()
}

operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

fun <T : XdEntity> XdQuery<T>.firstOrNull(clause: FilteringContext.(T) -> XdSearchingNode): T? = filter(clause).firstOrNull()

fun <T : XdEntity> XdQuery<T>.first(): T = firstOrNull() ?: throw NoSuchElementException("The query of ${entityType.entityType} is empty")

fun <T : XdEntity> XdQuery<T>.first(clause: FilteringContext.(T) -> XdSearchingNode): T = filter(clause).first()

fun <T : XdEntity> XdQuery<T>.single(): T = toList().single()

fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = entities().none()

fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = entities().any()

val <T : XdEntity> XdQuery<T>.isEmpty: Boolean @JvmName("isEmptyQuery") get() = isEmpty()

val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean @JvmName("isNotEmptyQuery") get() = isNotEmpty()

fun <T : XdEntity> XdQuery<T>.any(): Boolean = isNotEmpty()

fun <T : XdEntity> XdQuery<T>.any(clause: FilteringContext.(T) -> XdSearchingNode): Boolean = filter(clause).isNotEmpty()

fun <T : XdEntity> XdQuery<T>.any(node: NodeBase): Boolean = query(node).isNotEmpty()

fun <T : XdEntity> XdQuery<T>.none(): Boolean = isEmpty()

fun <T : XdEntity> XdQuery<T>.size(): Int = entities().count()

val <T : XdEntity> XdQuery<T>.size: Int @JvmName("sizeOfQuery") get() = size()

operator infix fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entities().contains(entity.entity)

// --- combining queries

infix fun <T : XdEntity> XdQuery<T>.intersect(that: XdQuery<T>): XdQuery<T> = derive { entities ->
    val other = that.entities().toSet()
    entities.filter { it in other }
}

infix fun <T : XdEntity> XdQuery<T>.union(that: XdQuery<T>): XdQuery<T> = derive { entities -> (entities + that.entities()).distinct() }

operator infix fun <T : XdEntity> XdQuery<T>.plus(that: XdQuery<T>): XdQuery<T> = derive { entities -> entities + that.entities() }

infix fun <T : XdEntity> XdQuery<T>.exclude(that: XdQuery<T>): XdQuery<T> = derive { entities ->
    val other = that.entities().toSet()
    entities.filterNot { it in other }
}

fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = derive { it.distinct() }

fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { it.drop(n) }

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { it.take(n) }

fun <S : XdEntity, T : XdEntity> XdQuery<T>.filterIsInstance(entityType: XdEntityType<S>): XdQuery<S> {
    val types = XdModel.typeAndSubtypes(entityType.entityType, entityType.entityStore).toSet()
    return XdQueryImpl(entityType) { entities().filter { it.type in types } }
}

fun <T : XdEntity, V : Comparable<*>> XdQuery<T>.sortedBy(property: KProperty1<T, V?>, asc: Boolean = true): XdQuery<T> = derive { entities ->
    val comparator = compareBy<Entity> { property.get(it.toXd()) as Comparable<Any>? }
    entities.sortedWith(if (asc) comparator else comparator.reversed())
}

/** The distinct entities that the link leads to. */
fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(property: KProperty1<S, T?>): XdQuery<T> {
    val targetType = XdModel.targetTypeOf(entityType, property.name)
    @Suppress("UNCHECKED_CAST")
    return XdQueryImpl(targetType as XdEntityType<T>) { entities().mapNotNull { property.get(it.toXd())?.entity }.distinct() }
}

@JvmName("mapDistinctBy")
inline fun <S : XdEntity, reified T : XdEntity> XdQuery<S>.mapDistinct(noinline mapping: (S) -> T?): XdQuery<T> {
    val targetType = T::class.getEntityType()
    return XdQueryImpl(targetType) { asSequence().mapNotNull { mapping(it)?.entity }.distinct() }
}

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(linkName: String, targetType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(targetType) { entities().flatMap { it.getLinks(linkName).asSequence() }.distinct() }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(property: KProperty1<S, XdQuery<T>>): XdQuery<T> {
    val targetType = XdModel.targetTypeOf(entityType, property.name)
    @Suppress("UNCHECKED_CAST")
    return XdQueryImpl(targetType as XdEntityType<T>) { entities().flatMap { property.get(it.toXd()).entities() }.distinct() }
}

// --- queries from other sources

fun <T : XdEntity> Iterable<Entity>?.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(entityType) { this?.asSequence() ?: emptySequence() }

fun <T : XdEntity> Sequence<T>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(entityType) { this.map { it.entity } }

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(this) { emptySequence() }

fun <T : XdEntity> XdEntityType<T>.queryOf(vararg entities: T): XdQuery<T> = entities.map { it.entity }.asQuery(this)

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Sequence<T>) = entities.toList().forEach { add(it) }

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.toList().forEach { add(it) }

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: XdQuery<T>) = entities.toList().forEach { add(it) }

fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: XdQuery<T>) = entities.toList().forEach { remove(it) }
