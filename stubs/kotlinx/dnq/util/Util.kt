// Stand-in for Xodus DNQ's model utilities (the maker's library): the hierarchy nodes of XdModel, field names,
// entity types of classes, the changes of an entity in the current session and the cached property delegates.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdManyLinkDelegate
import kotlinx.dnq.XdModel
import kotlinx.dnq.dbNames
import kotlinx.dnq.toXd
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

/** An entity type in the model, with its parent type and the types that extend it. */
class XdHierarchyNode(val entityType: XdEntityType<*>, val parentNode: XdHierarchyNode?) {
    val children = java.util.concurrent.CopyOnWriteArrayList<XdHierarchyNode>()

    override fun toString() = "XdHierarchyNode(${entityType.entityType})"
}

/** The name the store keeps the field under. */
fun KProperty<*>.getDBName(): String = dbNames[this] ?: name

fun <R : XdEntity> KProperty1<R, *>.getDBName(entityType: XdEntityType<R>): String = getDBName()

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> KClass<T>.getEntityType(): XdEntityType<T> =
    companionObjectInstance as? XdEntityType<T> ?: throw IllegalArgumentException("$this has no entity type")

val <T : XdEntity> KClass<T>.entityType: XdEntityType<T> @JvmName("entityTypeOf") get() = getEntityType()

infix fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean =
    (entity as? TransientEntity)?.hasChanges(property.getDBName()) ?: false

/** The value the property had before the current session changed it. */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getOldValue(property: KProperty1<R, T>): T? {
    val persistent = (entity as TransientEntity).persistentEntity
    val name = property.getDBName()
    return if (entity.getLinkNames().contains(name) || persistent.getLinkNames().contains(name)) {
        persistent.getLink(name)?.let { entity.store.getEntity(it.id).toXd<XdEntity>() } as T?
    } else {
        (persistent.getProperty(name) ?: persistent.getBlobString(name)) as T?
    }
}

fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> =
    (entity as TransientEntity).getAddedLinks(property.getDBName()).asQuery(property.get(this).entityType)

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> =
    (entity as TransientEntity).getRemovedLinks(property.getDBName()).asQuery(property.get(this).entityType)

fun <T : XdEntity> XdEntityType<T>.findById(id: String): T? = try {
    val entity = entityStore.getEntity(PersistentEntityId.toEntityId(id))
    if (XdModel.typeAndSubtypes(entityType, entityStore).contains(entity.type)) wrap(entity) else null
} catch (e: RuntimeException) {
    null
}

/** Makes the delegate of a property once, from the link that [create] makes, and gives it to every entity of the class. */
class XdPropertyCachedProvider<R : XdEntity, T : XdEntity>(private val create: () -> XdParentToManyChildrenLink<R, T>) {
    @Suppress("UNCHECKED_CAST")
    operator fun provideDelegate(thisRef: R, property: KProperty<*>): XdManyLinkDelegate<R, T> =
        cache.getOrPut(property) { create().delegate<R>().provideDelegate(thisRef, property) } as XdManyLinkDelegate<R, T>

    private companion object {
        val cache = java.util.concurrent.ConcurrentHashMap<KProperty<*>, Any>()
    }
}
