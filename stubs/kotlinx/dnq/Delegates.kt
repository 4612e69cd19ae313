// Stand-in for Xodus DNQ's property and link delegates (the maker's library): each delegate reads and writes the
// entity of the in-memory store, keeps both sides of two-sided links and tells the model (XdModel) about its field.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQueryImpl
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.CallableReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.jvm.javaField

private val ownerTypes = ConcurrentHashMap<KProperty<*>, Pair<TransientEntityStore?, String>>()

/** The store and entity type that declare the property: its class, or the receiver of an extension property. */
internal fun ownerTypeOf(thisRef: Any?, property: KProperty<*>): Pair<TransientEntityStore?, String>? = ownerTypes[property] ?: run {
    val declaring = (((property as? CallableReference)?.owner as? KClass<*>)?.java ?: property.javaField?.declaringClass)
        ?.takeIf { XdEntity::class.java.isAssignableFrom(it) }
    val ownerClass = declaring
        ?: runCatching { property.extensionReceiverParameter?.type?.classifier as? KClass<*> }.getOrNull()?.java
        ?: thisRef?.javaClass
    val type = (ownerClass?.kotlin?.companionObjectInstance as? XdEntityType<*>)?.let { it.entityStore to it.entityType }
        ?: (thisRef as? XdEntity)?.entity?.let { (it as? TransientEntity)?.store to it.type }
    type?.also { ownerTypes[property] = it }
}

/** The store names of the fields declared under another name than their property's. */
internal val dbNames = ConcurrentHashMap<KProperty<*>, String>()

abstract class XdFieldDelegate<R, T>(private val dbName: String?) : ReadWriteProperty<R, T> {
    lateinit var name: String
        private set

    abstract fun meta(name: String): XdFieldMeta

    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): XdFieldDelegate<R, T> {
        name = dbName ?: property.name
        dbName?.let { dbNames[property] = it }
        ownerTypeOf(thisRef, property)?.let { (store, type) -> XdModel.registerField(store, type, meta(name)) }
        return this
    }

    protected val R.xdEntity: Entity get() = (this as XdEntity).entity
}

class XdPropertyDelegate<R, T>(
    dbName: String?,
    private val valueClass: Class<*>,
    private val required: Boolean,
    private val default: T
) : XdFieldDelegate<R, T>(dbName) {
    override fun meta(name: String) = XdFieldMeta.Property(name, valueClass, required, false)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = (thisRef.xdEntity.getProperty(name) as T?) ?: default

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        if (value == null || (value == false && valueClass == Boolean::class.java)) {
            thisRef.xdEntity.deleteProperty(name)
        } else {
            thisRef.xdEntity.setProperty(name, value as Comparable<*>)
        }
    }
}

class XdBlobStringDelegate<R, T : String?>(dbName: String?, private val required: Boolean) : XdFieldDelegate<R, T>(dbName) {
    override fun meta(name: String) = XdFieldMeta.Property(name, String::class.java, required, true)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = thisRef.xdEntity.getBlobString(name) as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        if (value == null) thisRef.xdEntity.deleteBlob(name) else thisRef.xdEntity.setBlobString(name, value)
    }
}

fun <R : XdEntity> xdStringProp(dbName: String? = null) = XdPropertyDelegate<R, String?>(dbName, String::class.java, false, null)

/**
 * The unique argument is ignored in this stub, so equal values are accepted, unlike Xodus DNQ,
 * which checks a unique property when the session is flushed. Reading the property before it is
 * set gives null here, where Xodus DNQ throws for a required property that is not defined.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null, unique: Boolean = false) =
    XdPropertyDelegate<R, String>(dbName, String::class.java, true, defaultOfRequired())

fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = XdPropertyDelegate<R, Boolean>(dbName, Boolean::class.java, false, false)

fun <R : XdEntity> xdIntProp(dbName: String? = null) = XdPropertyDelegate<R, Int>(dbName, Int::class.java, false, 0)

fun <R : XdEntity> xdRequiredIntProp(dbName: String? = null) = XdPropertyDelegate<R, Int>(dbName, Int::class.java, true, 0)

fun <R : XdEntity> xdNullableIntProp(dbName: String? = null) = XdPropertyDelegate<R, Int?>(dbName, Int::class.java, false, null)

fun <R : XdEntity> xdLongProp(dbName: String? = null) = XdPropertyDelegate<R, Long>(dbName, Long::class.java, false, 0L)

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = XdPropertyDelegate<R, Long?>(dbName, Long::class.java, false, null)

fun <R : XdEntity> xdDoubleProp(dbName: String? = null) = XdPropertyDelegate<R, Double>(dbName, Double::class.java, false, 0.0)

fun <R : XdEntity> xdBlobStringProp(dbName: String? = null) = XdBlobStringDelegate<R, String?>(dbName, false)

/** A required value is null until it is set; the flush fails if it is still null then. */
@Suppress("UNCHECKED_CAST")
private fun <T> defaultOfRequired(): T = null as T

// --- links

class XdLinkDelegate<R : XdEntity, T : XdEntity?>(
    private val targetType: () -> XdEntityType<*>,
    dbName: String?,
    private val cardinality: AssociationEndCardinality,
    private val endType: AssociationEndType,
    private val onDelete: OnDeletePolicy,
    private val onTargetDelete: OnDeletePolicy,
    private val opposite: () -> String?
) : XdFieldDelegate<R, T>(dbName) {
    override fun meta(name: String) =
        XdFieldMeta.Link(name, targetType, cardinality, endType, onDelete, onTargetDelete, opposite())

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = thisRef.entity.getLink(name)?.toXd<XdEntity>() as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val source = thisRef.entity
        val target = value?.entity
        val old = source.getLink(name)
        if (old == target) return
        val oppositeName = opposite()
        if (oppositeName != null) old?.deleteLink(oppositeName, source)
        source.setLink(name, target)
        if (oppositeName != null && target != null) {
            if (multipleOpposite) {
                target.addLink(oppositeName, source)
            } else {
                target.getLink(oppositeName)?.takeIf { it != source }?.deleteLink(name, target)
                target.setLink(oppositeName, source)
            }
        }
    }

    /** Whether the other side of a two-sided link holds many entities. */
    var multipleOpposite = false
}

class XdManyLinkDelegate<R : XdEntity, T : XdEntity>(
    private val targetType: () -> XdEntityType<T>,
    dbName: String?,
    private val cardinality: AssociationEndCardinality,
    private val endType: AssociationEndType,
    private val onDelete: OnDeletePolicy,
    private val onTargetDelete: OnDeletePolicy,
    private val opposite: () -> String?,
    private val oppositeSingle: Boolean
) : XdFieldDelegate<R, XdMutableQuery<T>>(dbName) {
    override fun meta(name: String) =
        XdFieldMeta.Link(name, targetType, cardinality, endType, onDelete, onTargetDelete, opposite())

    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> = LinkQuery(thisRef.entity)

    override fun setValue(thisRef: R, property: KProperty<*>, value: XdMutableQuery<T>) =
        throw UnsupportedOperationException("$name is a read-only link")

    /** The linked entities; children also count when only their own link to the parent was set (a plain link). */
    private fun linked(source: Entity): Sequence<Entity> {
        val oppositeName = opposite()
        if (endType != AssociationEndType.ParentEnd || !oppositeSingle || oppositeName == null) return source.getLinks(name).asSequence()
        return (source.getLinks(name).asSequence() + targetType().all().entityIterable.asSequence()
            .filter { it.getLink(oppositeName) == source }).distinct()
    }

    private inner class LinkQuery(private val source: Entity) :
        XdQueryImpl<T>(targetType(), { linked(source) }), XdMutableQuery<T> {
        override fun add(entity: T) {
            val oppositeName = opposite()
            if (oppositeName != null && oppositeSingle) {
                entity.entity.getLink(oppositeName)?.takeIf { it != source }?.deleteLink(name, entity.entity)
                entity.entity.setLink(oppositeName, source)
            } else if (oppositeName != null) {
                entity.entity.addLink(oppositeName, source)
            }
            source.addLink(name, entity.entity)
        }

        override fun remove(entity: T) {
            source.deleteLink(name, entity.entity)
            opposite()?.let { entity.entity.deleteLink(it, source) }
        }

        override fun clear() = source.getLinks(name).toList().forEach { remove(it.toXd()) }
    }
}

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdLinkDelegate<R, T?>({ entityType }, dbPropertyName, AssociationEndCardinality._0_1, AssociationEndType.DirectedAssociationEnd,
    onDelete, onTargetDelete, { null })

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdLinkDelegate<R, T>({ entityType }, dbPropertyName, AssociationEndCardinality._1, AssociationEndType.DirectedAssociationEnd,
    onDelete, onTargetDelete, { null })

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdManyLinkDelegate<R, T>({ entityType }, dbPropertyName, AssociationEndCardinality._0_n, AssociationEndType.DirectedAssociationEnd,
    onDelete, onTargetDelete, { null }, false)

/** Two-sided many-to-many link; the other side is [oppositeLink]. */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
    oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdManyLinkDelegate<R, T>({ entityTypeOfOwner(oppositeLink) }, dbPropertyName, AssociationEndCardinality._0_n,
    AssociationEndType.UndirectedAssociationEnd, onDelete, onTargetDelete, { oppositeLink.name }, false)

/** The parent of a child entity; the parent holds it among its children in [oppositeLink]. */
@JvmName("xdParentOfMany")
fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null) =
    XdLinkDelegate<R, T>({ entityTypeOfOwner(oppositeLink) }, dbPropertyName, AssociationEndCardinality._1,
        AssociationEndType.ChildEnd, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, { oppositeLink.name }).also { it.multipleOpposite = true }

/** The parent of a child entity that is its only child of that kind; the parent holds it in [oppositeLink]. */
@JvmName("xdParentOfSingle")
fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdLinkDelegate<R, T>({ entityTypeOfOwner(oppositeLink) }, dbPropertyName, AssociationEndCardinality._1,
        AssociationEndType.ChildEnd, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, { oppositeLink.name })

/** The children of a parent entity; each child holds its parent in [oppositeLink]. Removing the parent removes them. */
fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdManyLinkDelegate<R, T>({ entityTypeOfOwner(oppositeLink) }, dbPropertyName, AssociationEndCardinality._0_n,
        AssociationEndType.ParentEnd, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, { oppositeLink.name }, true)

/** The only child of a parent entity; the child holds its parent in [oppositeLink]. */
fun <R : XdEntity, T : XdEntity> xdChild0_1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdLinkDelegate<R, T?>({ entityTypeOfOwner(oppositeLink) }, dbPropertyName, AssociationEndCardinality._0_1,
        AssociationEndType.ParentEnd, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, { oppositeLink.name })

fun <R : XdEntity, T : XdEntity> xdChildren0_N(link: () -> XdParentToManyChildrenLink<R, T>) = link().delegate<R>()

fun <R : XdEntity, T : XdEntity> xdParent(link: () -> XdManyChildrenToParentLink<R, T>) = link().delegate()

@Suppress("UNCHECKED_CAST")
internal fun <T : XdEntity> entityTypeOfOwner(property: KProperty1<T, *>): XdEntityType<T> {
    val owner = ((property as? CallableReference)?.owner as? KClass<*>)
        ?.takeIf { XdEntity::class.java.isAssignableFrom(it.java) }
        ?: property.parameters.first().type.classifier as KClass<*>
    return owner.companionObjectInstance as XdEntityType<T>
}
