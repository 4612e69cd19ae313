// Stand-in for the host REST framework's (gaprest) iterator over child resource entities: turns the store entities of
// [sourceIterator] into resource entities (next is the subclass's).
package jetbrains.youtrack.gaprest.db

abstract class DatabaseEntityIterator<C>(private val children: Iterable<*>, val sourceIterator: Iterator<*>) : Iterator<C> {
    override fun hasNext(): Boolean = sourceIterator.hasNext()
}
