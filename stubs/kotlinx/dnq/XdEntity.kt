// Stand-in for Xodus DNQ's typed entity layer (the maker's library): XdEntity wraps an entity of the in-memory store
// (com.jetbrains.teamsys.dnq.database); entity types create, find and wrap the entities of one type.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.EntityIterableImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.store.container.StoreContainer

open class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id

    val xdId: String get() = entity.toIdString()

    val isNew: Boolean get() = (entity as? TransientEntity)?.isNew ?: false

    val isRemoved: Boolean get() = (entity as? TransientEntity)?.isRemoved ?: true

    /** Called once when the entity is created, before the initializer of `new`. */
    open fun constructor() {}

    /** Called before the session that changed the entity is flushed; may fail the flush. */
    open fun beforeFlush() {}

    /** Removes the entity, applying the delete policies of its links and removing its children. */
    open fun delete() {
        XdModel.deleteEntity(entity)
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()

    override fun toString() = "${javaClass.simpleName}[${entity.id}]"
}

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty(ENUM_CONST_NAME_FIELD) as String

    companion object {
        const val ENUM_CONST_NAME_FIELD = "name"
    }
}

abstract class XdEntityType<out T : XdEntity>(val storeContainer: StoreContainer) {
    abstract val entityType: String

    val entityStore: TransientEntityStore get() = storeContainer.store

    /** The class of the entities, the one whose companion this type is. */
    open val javaClass: Class<out XdEntity> by lazy {
        @Suppress("UNCHECKED_CAST")
        (this::class.java.enclosingClass ?: this::class.java) as Class<out XdEntity>
    }

    fun all(): XdQuery<T> = XdQueryImpl(this) {
        XdModel.typeAndSubtypes(entityType, entityStore).asSequence().flatMap { XdModel.entitiesOf(entityStore, it) }
    }

    fun emptyQuery(): XdQuery<T> = XdQueryImpl(this) { EntityIterableImpl.EMPTY.asSequence() }

    open fun wrap(entity: Entity): T {
        val type = XdModel.getOrThrow(entity).entityType
        val constructor = type.javaClass.getConstructor(Entity::class.java)
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(entity) as T
    }

    open fun new(init: (@UnsafeVariance T).() -> Unit = {}): T {
        val session = entityStore.session
        val xdEntity = wrap(session.newEntity(entityType))
        xdEntity.constructor()
        xdEntity.init()
        return xdEntity
    }

    override fun toString() = entityType
}

abstract class XdNaturalEntityType<T : XdEntity>(entityTypeName: String? = null, storeContainer: StoreContainer) :
    XdEntityType<T>(storeContainer) {
    override val entityType: String = entityTypeName ?: javaClass.simpleName.removePrefix("Xd")

    /** Sets of properties whose values must be unique together among the entities of the type. */
    open val compositeIndices: List<List<kotlin.reflect.KProperty1<T, *>>> get() = emptyList()
}

/** An entity type with a fixed set of named entities, each created on first use. */
abstract class XdEnumEntityType<T : XdEnumEntity>(entityTypeName: String? = null, storeContainer: StoreContainer) :
    XdNaturalEntityType<T>(entityTypeName, storeContainer) {

    private val enumConstants = LinkedHashMap<String, T.() -> Unit>()

    fun enumField(init: T.() -> Unit = {}) = EnumFieldDelegate(init)

    inner class EnumFieldDelegate(private val init: T.() -> Unit) {
        operator fun provideDelegate(thisRef: Any?, property: kotlin.reflect.KProperty<*>): kotlin.properties.ReadOnlyProperty<Any?, T> {
            enumConstants[property.name] = init
            return kotlin.properties.ReadOnlyProperty { _, _ -> get(property.name) }
        }
    }

    /** The entity of the given name, created (in its own session) the first time it is asked for. */
    fun get(name: String): T {
        // Enum entities are made lazily here, each in its own new session on first read, whereas
        // DNQ creates them all when the model is initialized.
        val store = entityStore
        val found = XdModel.entitiesOf(store, entityType).firstOrNull { it.getProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD) == name }
        if (found != null) return wrap(found)
        val init = enumConstants[name] ?: throw IllegalArgumentException("No $entityType named $name")
        val id = store.transactional(isNew = true) { session ->
            val entity = session.newEntity(entityType)
            entity.setProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD, name)
            wrap(entity).init()
            entity.id
        }
        return wrap(store.getEntity(id))
    }

    val values: List<T> get() = enumConstants.keys.map { get(it) }
}

/** The entity (if any) wrapped by its typed class. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.getOrThrow(this).entityType.wrap(this) as T

val Entity.wrapper: XdEntity @JvmName("wrapperOf") get() = toXd()

fun Entity.getWrapper(): XdEntity = toXd()

val TransientEntityStore.session get() = this.session
