/*
 * Presents an entity iterable to scripts as a read-only sequence whose elements are wrapped by the
 * value resolver only when read. Each operation asks the provider for a fresh iterable, so results
 * reflect the source at call time. size, last and indexed access each walk the iterable from its
 * start.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.ValueResolver
import jetbrains.youtrack.core.annotations.PluginSandbox
import kotlinx.dnq.XdEntity

/**
 * A read-only sequence given to scripts; its elements are wrapped by the value resolver as they are read.
 */
open class ImmutableIterableWrapper(
        protected val valueResolver: ValueResolver,
        protected val iterableProvider: () -> Iterable<Entity>
) : ScriptingSequence {

    /**
     * The unchecked cast does not check elements, and the same iterable is returned on every call.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(valueResolver: ValueResolver, iterable: Iterable<*>) : this(valueResolver, { iterable as Iterable<Entity> })

    open val iterable: Iterable<Any?>
        @PluginSandbox get() = iterableProvider()

    @PluginSandbox
    override operator fun iterator(): Iterator<Any?> {
        val source = iterable.iterator()
        return object : Iterator<Any?> {
            @PluginSandbox
            override fun hasNext(): Boolean = source.hasNext()

            @PluginSandbox
            override fun next(): Any? = valueResolver.wrap(source.next())
        }
    }

    @PluginSandbox
    open fun size(): Int = iterable.count()

    @PluginSandbox
    fun isEmpty(): Boolean = !iterable.iterator().hasNext()

    @PluginSandbox
    fun isNotEmpty(): Boolean = !isEmpty()

    @PluginSandbox
    fun first(): Any? = iterator().let { if (it.hasNext()) it.next() else null }

    @PluginSandbox
    fun last(): Any? = iterable.lastOrNull()?.let { valueResolver.wrap(it) }

    /**
     * Negative indexes and indexes past the end give null. For example, index 2 of three elements
     * skips two and wraps the third.
     */
    @PluginSandbox
    operator fun get(index: Int): Any? =
            if (index < 0) null else iterable.drop(index).firstOrNull()?.let { valueResolver.wrap(it) }

    /**
     * The argument is unwrapped to its stored form, because the raw elements are searched before
     * any wrapping.
     */
    @PluginSandbox
    open operator fun contains(value: Any?): Boolean = iterable.contains(valueResolver.unwrap(value))

    companion object {
        /**
         * Wraps the iterable lazily; entity objects among its elements are given out as their entities.
         */
        @JvmStatic
        fun wrapImmutable(valueResolver: ValueResolver, iterable: Iterable<*>): ImmutableIterableWrapper {
            // Entity objects are replaced by their underlying entities on each iteration, so the
            // resolver receives plain entities; other elements pass through unchanged.
            return ImmutableIterableWrapper(valueResolver, Iterable {
                iterable.asSequence().map { (it as? XdEntity)?.entity ?: it }.iterator()
            })
        }
    }
}
