/*
 * Gives scripts typed access to a reference property by adapting a ReferencePropertyValueResolver
 * to an XdEntity type E. Each Entity-facing override converts its argument to E with toXd and
 * calls a typed overload, and that overload passes the underlying entity back to the delegate.
 * Subclasses can override the open typed overloads (get, getAddedLinks, isChanged,
 * getRemovedLinks) to change behaviour for one entity type while the Entity-facing API stays the
 * same. Type metadata, wrapping, access checks and enum resolution go straight to the delegate.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * The superclass gets the delegate's type name and multiplicity when it is constructed, and the
 * property getters below re-read them from the delegate on each access.
 */
abstract class ReferencePropertyValueResolverAdapter<E : XdEntity, V>(val delegate: ReferencePropertyValueResolver) : EntityValueResolver(null, null, delegate.typeName, delegate.isMultiple, null), PropertyValueResolver {
    override val type: Class<*> get() = delegate.type
    override val isPrimitive: Boolean get() = delegate.isPrimitive
    override val propertyName: String get() = delegate.propertyName

    /**
     * A typed result that is an XdEntity is reduced to its raw entity before wrap, so wrap gets
     * the same kind of value the delegate returns, and any other value passes through unchanged.
     */
    override fun get(entity: Entity): Any? = wrap(get(entity.asXd()).let { if (it is XdEntity) it.entity else it })
    /**
     * The default reads the raw value from the delegate and casts it to V without checking it.
     */
    open fun get(xdEntity: E): V? = delegate[xdEntity.entity] as V?

    override fun has(entity: Entity): Boolean = has(entity.asXd())
    fun has(xdEntity: E): Boolean = delegate.has(xdEntity.entity)

    override fun getAddedLinks(entity: TransientEntity): ScriptingSequence = getAddedLinks(entity.asXd())
    /**
     * The cast to TransientEntity means a subclass calling this typed overload directly must pass
     * an entity backed by a transient entity.
     */
    open fun getAddedLinks(xdEntity: E) = delegate.getAddedLinks(xdEntity.entity as TransientEntity)

    /**
     * The script value is unwrapped, and a resulting Entity is turned into its E form so the typed
     * set receives a V, for example an XdEntity rather than a raw entity.
     */
    override fun set(entity: Entity, value: Any?): Unit = this.set(entity.asXd(), unwrap(value).run { if (this is Entity) this.asXd() else this } as V?)
    fun set(xdEntity: E, value: V?) = delegate.set(xdEntity.entity, value)

    override fun getOldValue(entity: TransientEntity): V? = getOldValue(entity.asXd())
    fun getOldValue(xdEntity: E) = delegate.getOldValue(xdEntity.entity as TransientEntity) as V?

    override fun isChanged(entity: TransientEntity): Boolean = isChanged(entity.asXd())
    open fun isChanged(xdEntity: E) = delegate.isChanged(xdEntity.entity as TransientEntity)

    override fun getRemovedLinks(entity: TransientEntity): ScriptingSequence = getRemovedLinks(entity.asXd())
    open fun getRemovedLinks(xdEntity: E) = delegate.getRemovedLinks(xdEntity.entity as TransientEntity)

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = delegate.isAccessible(entity, user, write)

    override fun resolveProperty(name: String) = delegate.resolveProperty(name)
    override fun unwrap(wrappedValue: Any?) = delegate.unwrap(wrappedValue)
    override fun wrap(unwrappedValue: Any?) = delegate.wrap(unwrappedValue)
    override fun wrapEntity(entity: Entity?) = delegate.wrapEntity(entity)

    /**
     * Reads the delegate on every access rather than using the value given to the superclass
     * constructor.
     */
    override val isMultiple get() = delegate.isMultiple

    /**
     * Converts a raw entity into the XdEntity type E, which every typed overload relies on.
     */
    private fun Entity.asXd() = this.toXd<E>()

    override fun resolveEnumReference(enumReference: String): Any? {
        return delegate.resolveEnumReference(enumReference)
    }

    /**
     * The scripting context builds a mutable wrapper bound to e's entity and this resolver. The
     * supplied iterable maps elements lazily: an XdEntity becomes its entity, and anything else is
     * cast to Entity.
     */
    protected fun wrapMutableIterable(e: E, entities: Iterable<*>) : ScriptingSequence? =
        scriptingContext.getMutableIterableWrapper(e.entity, this) {
            entities.asSequence().map { (it as? XdEntity)?.entity ?: it as Entity }.asIterable()
        }

    companion object {
        /**
         * Looks up the holder on every access, so no context is cached in the companion.
         */
        val scriptingContext: AbstractScriptingContext get() = scriptingContextHolder.get()
    }
}
