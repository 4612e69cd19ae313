// Stand-in for the host REST framework's (gaprest) listing rules: the values the user may see, matching the query
// (by name or title), from $skip, at most $top of them.
package jetbrains.youtrack.gaprest

import jetbrains.gap.resource.Entity
import kotlin.reflect.full.memberProperties

object GapListing {
    fun page(values: Sequence<Any?>, query: String?, skip: Int?, top: Int?): MutableList<Entity> {
        val visible = values.filterNotNull()
            .filter { GapAccess.isAccessible(it) && GapJson.matchesQuery(it, query) }
            .drop(skip?.coerceAtLeast(0) ?: 0)
        @Suppress("UNCHECKED_CAST")
        return (if (top != null && top >= 0) visible.take(top) else visible).toMutableList() as MutableList<Entity>
    }

    /** The id of a value: an entity's id, or the value's own id property. */
    fun idOf(value: Any): String? = (value as? Entity)?.id
        ?: runCatching { value::class.memberProperties.firstOrNull { it.name == "id" }?.getter?.call(value)?.toString() }.getOrNull()

    /** The values of a property holding many (an iterable or a sequence). */
    fun valuesOf(value: Any?): Sequence<Any?> = when (value) {
        null -> emptySequence()
        is Sequence<*> -> value
        is Iterable<*> -> value.asSequence()
        is Array<*> -> value.asSequence()
        else -> sequenceOf(value)
    }
}
