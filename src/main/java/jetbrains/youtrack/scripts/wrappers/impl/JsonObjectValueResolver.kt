/*
 * Describes script values of type JSON as single, non-primitive maps with no resolvable
 * properties, and unwraps a map entry by entry.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver

class JsonObjectValueResolver(iterableWrapperFactory: IterableWrapperFactory?) : ValueResolverImpl(iterableWrapperFactory), TypedValueResolver {

    override val type: Class<*> get() = MutableMap::class.java

    override val typeName: String get() = "JSON"

    override val isPrimitive: Boolean get() = false

    override val isMultiple: Boolean get() = false

    override fun resolveProperty(name: String): Nothing? = null

    override fun unwrap(wrappedValue: Any?): Any? {
        // Non-map values pass through unchanged; a map yields a new map whose keys must be
        // Strings, or the cast throws.
        val map = wrappedValue as? Map<*, *> ?: return wrappedValue
        val result = mutableMapOf<String, Any?>()
        map.entries.forEach {
            result[it.key as String] = super.unwrap(it.value)
        }
        return result
    }

}
