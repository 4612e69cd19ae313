/*
 * Presents any iterable as a ScriptingSequence. Every call walks the source again, so size, last
 * and indexing cost a full or partial pass.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.api.scripts.ScriptingSequence

/**
 * Scripting sequence view over an arbitrary iterable.
 */
class ObjectSequence(private val source: Iterable<Any>) : ScriptingSequence {
    fun first() = source.first()
    fun last() = source.last()
    fun isEmpty() = source.isEmpty()
    fun isNotEmpty() = source.isNotEmpty()
    fun size() = source.count()

    /**
     * Skips index elements and takes the next one. An index past the end throws from first(), and
     * a negative one throws from drop.
     */
    operator fun get(index: Int) = if (index == 0) source.first() else source.drop(index).first()
    operator fun contains(value: Any?) = source.contains(value)

    override fun iterator() = source.iterator()
}
