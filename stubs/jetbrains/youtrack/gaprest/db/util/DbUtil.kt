// Stand-in for the host REST framework's (gaprest) store utilities for resource entities: enumeration values, entities
// found by a key of their own, finding the stored entity a request body refers to, applying children and links from a
// request, and moving between store entities and resource entities.
package jetbrains.youtrack.gaprest.db.util

import javax.ws.rs.BadRequestException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.ChildSync
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/** A resource entity showing an enumeration value of the store. */
open class EnumXdEntity : DatabaseEntity()

/** A resource entity that a request may refer to by a key of its own instead of its id. */
interface CustomFindableDatabaseEntity<T : DatabaseEntity> {
    /** The stored entity of the key the request gave. */
    fun customFind(): XdEntity?

    /** Whether the request gave the key rather than the id. */
    fun providesCustomId(): Boolean

    fun canDelete(): Boolean
}

/** The stored entity this resource entity (possibly read from a request body) refers to. */
fun <T : DatabaseEntity> T.find(): T = XodusDatabase.find(this, javaClass)

/** The stored entity this resource entity refers to, shown as [type]. */
fun <T : DatabaseEntity> DatabaseEntity.find(type: Class<T>): T = XodusDatabase.find(this, type)

/** Makes the children (or the single child entity) in the property match those [that] gives. */
fun <T : DatabaseEntity> T.applyChildren(that: Any, property: KProperty1<T, *>) {
    that as DatabaseEntity
    if (!that.provides(property)) return
    when (val given = that.gapValues[property.name]) {
        null -> return
        is Collection<*> -> {
            val elementClass = (property.returnType.arguments.firstOrNull()?.type?.classifier as? kotlin.reflect.KClass<*>)?.java
                ?: throw BadRequestException("'${property.name}' holds no entities")
            val names = jetbrains.youtrack.gaprest.db.resource.GapCreate.delegateOf(this, property)?.names(property) ?: listOf(property.name)
            ChildSync.sync(this, names, elementClass, given.filterNotNull())
        }
        is jetbrains.gap.resource.Entity -> (property.get(this) as? jetbrains.gap.resource.Entity)?.updateFrom(given)
    }
}

/** Links the stored entity [that] refers to in the property, when [that] gives the property. */
fun <T : DatabaseEntity> T.applyLink(that: Any, property: KMutableProperty1<T, *>) {
    that as DatabaseEntity
    if (!that.provides(property)) return
    @Suppress("UNCHECKED_CAST")
    (property as KMutableProperty1<T, Any?>).set(this, that.gapValues[property.name])
}

/** The resource entity showing the store entity. */
fun XdEntity.toKt(): DatabaseEntity {
    val type = XodusDatabase.restClassFor(javaClass) ?: throw IllegalStateException("No resource class shows ${entity.type}")
    return XodusDatabase.wrap(type, entity) as DatabaseEntity
}

/** The typed store entity of the entity. */
fun Entity.toXdEntity(): XdEntity = toXd()

/** The store entity of a typed store entity (what the scripting wrappers hold); other values are kept. */
fun fromXdEntity(value: Any): Any = (value as? XdEntity)?.entity ?: value

@JvmName("fromXdEntityOf")
fun Any.fromXdEntity(): Any = fromXdEntity(this)
