// Stand-in for the host server's scripting API (jetbrains.youtrack.api.scripts.wrappers): how entities and values are
// given to scripts and read back. The module implements these interfaces.
package jetbrains.youtrack.api.scripts.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.core.persistent.issue.XdProject

/** A script-side object that stands for an entity. */
interface EntityWrapper {
    val entity: TransientEntity
}

/** Converts values between the entity store and scripts. */
interface ValueResolver {
    fun unwrap(wrappedValue: Any?): Any?

    fun wrap(unwrappedValue: Any?): Any?

    fun wrapEntity(entity: Entity?): EntityWrapper?
}

/** A value resolver of one type (a primitive type or an entity type). */
interface TypedValueResolver : ValueResolver {
    val type: Class<*>

    val typeName: String

    val isPrimitive: Boolean

    val isMultiple: Boolean

    fun resolveProperty(name: String): PropertyValueResolver?
}

/** Reads and writes one property of entities for scripts; its own type is that of the property values. */
interface PropertyValueResolver : TypedValueResolver {
    val propertyName: String

    operator fun get(entity: Entity): Any?

    fun has(entity: Entity): Boolean

    fun set(entity: Entity, value: Any?)

    fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean

    fun getAddedLinks(entity: TransientEntity): ScriptingSequence?

    fun getRemovedLinks(entity: TransientEntity): ScriptingSequence?

    fun getOldValue(entity: TransientEntity): Any?

    fun isChanged(entity: TransientEntity): Boolean
}

/** Gives out the to-many links of an entity as a sequence that scripts may change. */
interface IterableWrapperFactory {
    fun getMutableIterableWrapper(
        self: Entity,
        valueResolver: PropertyValueResolver,
        iterableProvider: () -> Iterable<Entity>
    ): ScriptingSequence
}

/** Makes the property value resolver of one property of one entity type ([typeName].[propertyName]). */
interface SpecificPropertyValueResolverFactory {
    val typeName: String

    val propertyName: String

    fun create(
        iterableWrapperFactory: IterableWrapperFactory,
        project: XdProject?,
        entityMetaData: EntityMetaData,
        propertyName: String
    ): PropertyValueResolver
}

interface ValueResolverFactory {
    val valueResolver: ValueResolver
}
