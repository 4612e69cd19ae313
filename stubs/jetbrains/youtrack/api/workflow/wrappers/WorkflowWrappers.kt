// Stand-in for the host server's older workflow wrapper API (jetbrains.youtrack.api.workflow.wrappers), kept by the host
// beside the scripting API (jetbrains.youtrack.api.scripts.wrappers): the sequence, value resolver and iterable wrapper
// factory are the scripting ones under their old names; the property value resolver and its factory keep their
// old getter-style interfaces.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData

typealias WorkflowSequence = jetbrains.youtrack.api.scripts.ScriptingSequence

typealias ValueResolver = jetbrains.youtrack.api.scripts.wrappers.ValueResolver

typealias IterableWrapperFactory = jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory

interface PropertyValueResolver {
    fun getType(): Class<*>

    fun getTypeName(): String

    fun getPropertyName(): String

    fun isPrimitive(): Boolean

    fun isMultiple(): Boolean

    fun get(entity: Entity): Any?

    fun has(entity: Entity): Boolean

    fun set(entity: Entity, value: Any)

    fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean

    fun getAddedLinks(entity: TransientEntity): WorkflowSequence

    fun getRemovedLinks(entity: TransientEntity): WorkflowSequence

    fun getOldValue(entity: TransientEntity): Any?

    fun isChanged(entity: TransientEntity): Boolean

    fun resolveProperty(name: String): PropertyValueResolver?
}

interface SpecificPropertyValueResolverFactory {
    fun create(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver

    fun getTypeName(): String

    fun getPropertyName(): String
}

interface ImmutableWrapperUtil {
    fun wrapImmutable(valueResolver: ValueResolver, iterable: Iterable<*>): WorkflowSequence
}
