/*
 * Iterator that passes each source element through transformResult only when next() is called.
 */
package jetbrains.youtrack.scripts.wrappers

class TransformingIterator(source: Iterable<Any>, val transformer: PersistentEntityWrapper.Companion) : Iterator<Any?> {
    private val itr = source.iterator()

    override fun hasNext(): Boolean = itr.hasNext()

    override fun next(): Any? = transformer.transformResult(itr.next())
}
