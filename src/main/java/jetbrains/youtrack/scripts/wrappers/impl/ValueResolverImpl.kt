/*
 * Translates between host objects and what scripts see. wrap turns entities into entity wrappers
 * and iterables into read-only sequences. unwrap turns those wrappers back into the entity or
 * iterable, including when they are held in a script object's _wrapped member. Values of any other
 * kind pass through both directions unchanged. Subclasses share the iterable wrapper factory,
 * which falls back to the read-only one when none is given.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.EntityRemovedException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.ValueResolver
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.wrappers.RemovedEntityWrapper
import org.graalvm.polyglot.Value

/**
 * Converts values between scripts and the entity store: entities are wrapped into entity wrappers
 * and iterables into immutable sequences, and back.
 */
open class ValueResolverImpl(iterableWrapperFactory: IterableWrapperFactory?) : ValueResolver {

    /**
     * This field is non-null from here on, so subclasses can pass it on without checks.
     */
    protected val iterableWrapperFactory: IterableWrapperFactory = iterableWrapperFactory ?: IMMUTABLE_WRAPPER_FACTORY

    override fun unwrap(wrappedValue: Any?): Any? {
        if (wrappedValue == null) return null
        if (wrappedValue is PersistentEntityWrapper) {
            return wrappedValue.entity
        }
        if (wrappedValue is ImmutableIterableWrapper) {
            return wrappedValue.iterable
        }
        if (wrappedValue is Value && wrappedValue.hasMember(WRAPPED)) {
            // a script object keeps the host wrapper it stands for in its "_wrapped" member
            val wrapped = wrappedValue.getMember(WRAPPED)?.takeIf { it.isHostObject }?.asHostObject<Any>()
            if (wrapped is PersistentEntityWrapper) {
                return wrapped.entity
            }
            if (wrapped is ImmutableIterableWrapper) {
                return wrapped.iterable
            }
        }
        // A plain value is returned as it is. So is a Value whose _wrapped member is missing, is
        // not a host object, or holds another kind of object.
        return wrappedValue
    }

    override fun wrap(unwrappedValue: Any?): Any? {
        if (unwrappedValue == null) return null
        if (unwrappedValue is Entity) {
            return wrapEntity(unwrappedValue)
        }
        // An iterable that is already a read-only wrapper is not wrapped a second time.
        if (unwrappedValue is Iterable<*> && unwrappedValue !is ImmutableIterableWrapper) {
            return wrapImmutableIterable(unwrappedValue)
        }
        return unwrappedValue
    }

    override fun wrapEntity(entity: Entity?): PersistentEntityWrapper? {
        // Besides a null reference, any entity that EntityOperations.equals reports as equal to
        // null also gives null.
        if (entity == null || EntityOperations.equals(entity, null)) return null
        // A removed transient entity is still handed out, as a RemovedEntityWrapper, instead of
        // null.
        if (entity is TransientEntity && EntityOperations.isRemoved(entity)) {
            return RemovedEntityWrapper(iterableWrapperFactory, entity)
        }
        // Other entities are reattached to the current session first. The result is null if
        // reattach throws EntityRemovedException or returns null. The cast throws
        // ClassCastException for an Entity that is not a TransientEntity.
        val reattached = try {
            TransientStoreUtil.reattach(entity as TransientEntity)
        } catch (e: EntityRemovedException) {
            return null
        } ?: return null
        // The wrap extension comes from PersistentEntityWrapper's companion and is brought into
        // scope by with.
        return with(PersistentEntityWrapper) { reattached.wrap(iterableWrapperFactory) }
    }

    protected fun wrapImmutableIterable(iterable: Iterable<*>?): ScriptingSequence {
        // A null iterable becomes an empty sequence, so callers always get a sequence back.
        return ImmutableIterableWrapper.wrapImmutable(this, iterable ?: emptyList<Any>())
    }

    companion object {
        private const val WRAPPED = "_wrapped"

        /**
         * Used when no scripting context is given: the links of an entity are given out read-only.
         */
        @JvmField
        val IMMUTABLE_WRAPPER_FACTORY: IterableWrapperFactory = object : IterableWrapperFactory {
            // self is ignored, and the provider is called at once, so the sequence holds the links
            // as they are at that moment. The cast throws if the resolver is not also a
            // ValueResolver.
            override fun getMutableIterableWrapper(self: Entity, valueResolver: PropertyValueResolver,
                                                   iterableProvider: () -> Iterable<Entity>): ScriptingSequence {
                return ImmutableIterableWrapper.wrapImmutable(valueResolver as ValueResolver, iterableProvider())
            }
        }
    }
}
