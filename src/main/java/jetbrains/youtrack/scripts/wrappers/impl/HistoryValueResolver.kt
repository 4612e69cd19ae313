/*
 * Resolves the issue property "history" and describes it as a multi-valued, non-primitive
 * Iterable. Apart from these descriptions and the access check, every method throws
 * UnsupportedOperationException. This includes reading, existence checks, writing and change
 * tracking, so a script can find the property but cannot use its value. No nested properties
 * resolve beneath it.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper

class HistoryValueResolver(iterableWrapperFactory: IterableWrapperFactory?) : ValueResolverImpl(iterableWrapperFactory), PropertyValueResolver {
    override fun getType(): Class<*> = Iterable::class.java

    override fun getTypeName(): String = "Issue"

    override fun getPropertyName(): String = "history"

    override fun isPrimitive(): Boolean = false

    /**
     * Reading the value throws the deprecation message, not an empty result. Any script that reads
     * history fails at that point.
     */
    override fun get(entity: Entity): Any {
        throw UnsupportedOperationException("Attention! Workflow method \"history\" is deprecated in YouTrack 5.1")
    }

    /**
     * Always allows access, so a permission check never blocks the call. The failure instead comes
     * from get or has.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = true

    /**
     * Added links, removed links, the old value and change detection all throw as well. Change
     * tracking cannot be used for this property.
     */
    override fun getAddedLinks(entity: TransientEntity): ImmutableIterableWrapper {
        throw UnsupportedOperationException("Can't get added links for history")
    }

    override fun getRemovedLinks(entity: TransientEntity): ImmutableIterableWrapper {
        throw UnsupportedOperationException("Can't get removed links for history")
    }

    override fun getOldValue(entity: TransientEntity): Any {
        throw UnsupportedOperationException("Can't get old value for history")
    }

    override fun has(entity: Entity): Boolean {
        throw UnsupportedOperationException("Attention! Workflow method \"history\" is deprecated in YouTrack 5.1")
    }

    override fun isChanged(entity: TransientEntity): Boolean {
        throw UnsupportedOperationException("Can't check whether the history is changed")
    }

    override fun set(entity: Entity, value: Any) {
        throw UnsupportedOperationException("Can't set new value for history")
    }

    /**
     * Matches the Iterable type reported by getType, so callers treat the property as a
     * collection.
     */
    override fun isMultiple(): Boolean = true

    /**
     * Returning null means no sub-property can be reached through history.
     */
    override fun resolveProperty(name: String): PropertyValueResolver? = null
}
