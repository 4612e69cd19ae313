// Stand-in for the host REST framework's (gaprest) bridge to the entity store: wraps store entities into resource
// entity classes, finds the store entity a request body refers to, and knows which resource class shows which entity type.
package jetbrains.youtrack.gaprest.db

import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.util.CustomFindableDatabaseEntity
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.reflections.Reflections
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberProperties

object XodusDatabase {
    /** The store entity as an instance of the resource class. */
    fun <T : Any> wrap(type: Class<T>, entity: Entity): T = wrap(type.kotlin, entity)

    /** The store entity as an instance of the resource class, made with the constructor arguments given. */
    fun <T : Any> wrap(type: KClass<T>, entity: Entity, vararg arguments: Any?): T {
        val concrete = if (type.isAbstract) concreteClassFor(type.java, entity) else type.java
        val instance = newInstance(concrete, arguments)
        (instance as? DatabaseEntity)?.bind(entity)
        @Suppress("UNCHECKED_CAST")
        return instance as T
    }

    /** The store entity of the id (as the REST API writes it), or null. */
    fun findEntity(id: String): Entity? = try {
        transientEntityStore.session.getEntity(PersistentEntityId.toEntityId(id)).takeUnless { it.isRemoved }
    } catch (e: RuntimeException) {
        null
    }

    /** The stored entity a resource entity refers to: itself when bound, else found by its custom key or its id. */
    fun <T : DatabaseEntity> find(reference: DatabaseEntity, type: Class<T>): T {
        if (!reference.isDetached) {
            @Suppress("UNCHECKED_CAST")
            return if (type.isInstance(reference)) reference as T else wrap(type, reference.entity)
        }
        if (reference is CustomFindableDatabaseEntity<*> && reference.providesCustomId()) {
            val found = reference.customFind() ?: throw NotFoundException("${type.simpleName} not found")
            return wrap(type, found.entity)
        }
        val id = reference.id.takeIf { it.isNotEmpty() }
            ?: throw BadRequestException("'id' is required to refer to ${type.simpleName}")
        val entity = findEntity(id)?.takeIf { isOfClass(it, type) }
            ?: throw NotFoundException("${type.simpleName} not found by id $id")
        return wrap(type, entity)
    }

    /** Whether the store entity is of the entity type the resource class shows. */
    fun isOfClass(entity: Entity, type: Class<*>): Boolean {
        val xdClass = xdClassOf(type) ?: return true
        return xdClass.isInstance(entity.toXd<XdEntity>())
    }

    /** The resource class that shows the entity's type, among the subclasses of [base]. */
    fun restClassFor(xdClass: Class<*>, base: Class<*> = DatabaseEntity::class.java): Class<*>? {
        var current: Class<*>? = xdClass
        while (current != null && XdEntity::class.java.isAssignableFrom(current)) {
            val candidates = restClasses[current].orEmpty().filter { base.isAssignableFrom(it) }
            val preferred = candidates.firstOrNull { it.simpleName == current!!.simpleName.removePrefix("Xd") }
                ?: candidates.minByOrNull { it.name }
            if (preferred != null) return preferred
            current = current.superclass
        }
        return null
    }

    /** The store entity class a resource class shows (the type of its xdEntity). */
    fun xdClassOf(type: Class<*>): Class<*>? = xdClasses.computeIfAbsent(type) { cls ->
        runCatching {
            (cls.kotlin.memberProperties.firstOrNull { it.name == "xdEntity" }?.returnType?.classifier as? KClass<*>)?.java
        }.getOrNull() ?: Void::class.java
    }.takeUnless { it == Void::class.java || it == XdEntity::class.java }

    /** The entities linked to the resource entity under the name (for ChildDatabaseEntities). */
    internal fun linkedEntities(source: Any, name: String?, type: Class<*>?): List<Entity> =
        XdAccess.linked(source as DatabaseEntity, listOfNotNull(name), type, parent = false)

    private val xdClasses = ConcurrentHashMap<Class<*>, Class<*>>()

    private val restClasses: Map<Class<*>, List<Class<*>>> by lazy {
        Reflections("jetbrains").getSubTypesOf(DatabaseEntity::class.java)
            .filter { !Modifier.isAbstract(it.modifiers) && !it.isAnonymousClass }
            .groupBy { xdClassOf(it) ?: Void::class.java }
    }

    private val subclasses = ConcurrentHashMap<Class<*>, List<Class<*>>>()

    /** The concrete subclasses of an abstract resource class. */
    internal fun concreteSubclasses(type: Class<*>): List<Class<*>> = subclasses.computeIfAbsent(type) {
        Reflections("jetbrains").getSubTypesOf(type)
            .filter { !Modifier.isAbstract(it.modifiers) && !it.isAnonymousClass && !it.isInterface }
            .sortedBy { it.name }
    }

    private fun concreteClassFor(type: Class<*>, entity: Entity): Class<*> =
        restClassFor(entity.toXd<XdEntity>().javaClass, type)
            ?: concreteSubclasses(type).firstOrNull()
            ?: throw IllegalStateException("No resource class shows ${entity.type} as ${type.simpleName}")

    internal fun newInstance(type: Class<*>, arguments: Array<out Any?> = emptyArray()): Any {
        if (arguments.isEmpty()) {
            type.declaredConstructors.firstOrNull { it.parameterCount == 0 }?.let {
                it.isAccessible = true
                return it.newInstance()
            }
            return type.kotlin.createInstance()
        }
        val constructor = type.declaredConstructors.firstOrNull { c ->
            c.parameterCount == arguments.size && c.parameterTypes.zip(arguments).all { (p, a) -> a == null || p.isInstance(a) }
        } ?: throw IllegalArgumentException("${type.simpleName} has no constructor for ${arguments.toList()}")
        constructor.isAccessible = true
        return constructor.newInstance(*arguments)
    }

    /** The resource entity read from a request body: [DelegateProvider] classes may be abstract (then `$type` picks one). */
    internal fun instantiate(type: Class<*>, typeName: String?): DelegateProvider<*> {
        val concrete = if (Modifier.isAbstract(type.modifiers) || type.isInterface) {
            val candidates = concreteSubclasses(type)
            candidates.firstOrNull { it.simpleName == typeName } ?: candidates.firstOrNull()
                ?: throw BadRequestException("Can't make a ${type.simpleName} from the request")
        } else type
        return newInstance(concrete) as DelegateProvider<*>
    }
}
