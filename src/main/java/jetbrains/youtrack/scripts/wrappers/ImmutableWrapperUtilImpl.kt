/*
 * Provides the Spring bean "immutableWrapperUtil", which wraps any iterable as a read-only
 * WorkflowSequence. Each element passes through fromXdEntity only when it is read.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.api.workflow.wrappers.ImmutableWrapperUtil
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import org.springframework.stereotype.Component

@Component("immutableWrapperUtil")
class ImmutableWrapperUtilImpl : ImmutableWrapperUtil {
    override fun wrapImmutable(valueResolver: ValueResolver, iterable: Iterable<*>): WorkflowSequence {
        // Elements are converted lazily, one by one, as the wrapper is iterated
        return ImmutableIterableWrapper(valueResolver, object : Iterable<Any?> {
            override fun iterator(): Iterator<Any?> {
                return object : Iterator<Any?> {
                    /**
                     * Each call to iterator() opens a fresh source iterator, so separate
                     * iterations are independent and every one restarts from the beginning of the
                     * source.
                     */
                    val itr = iterable.iterator()

                    override fun next(): Any? {
                        val it = itr.next()
                        // Null elements skip fromXdEntity and are returned as null, so the source
                        // may contain nulls.
                        return if (it != null) fromXdEntity(it) else null
                    }

                    override fun hasNext(): Boolean {
                        return itr.hasNext()
                    }
                }
            }
        })
    }
}
