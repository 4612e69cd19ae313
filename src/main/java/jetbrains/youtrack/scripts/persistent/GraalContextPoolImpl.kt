/*
 * Reuses GraalVM polyglot contexts by keeping idle ones in a queue capped at maxQueueSize and
 * binding the last one handed out to the current database transaction. createContext tries that
 * bound context, then a queued one, then a new one. closeContext clears the binding, then pools or
 * closes the context. After close(), contexts are always created fresh and closed on return.
 */
package jetbrains.youtrack.scripts.persistent

import java.util.concurrent.ConcurrentLinkedQueue
import jetbrains.youtrack.core.persistent.persistentEntityStore
import org.graalvm.polyglot.Context

class GraalContextPoolImpl(
    override val scriptingContextFactory: ScriptingContextFactory,
    private val maxQueueSize: Int
) : GraalContextPool() {

    private val availableContexts: ConcurrentLinkedQueue<Context> = ConcurrentLinkedQueue()
    @Volatile private var closed: Boolean = false

    // Context bound to the current transaction; the pool itself is stored when there is none
    private var warmedUpContext: Context?
        get() = (persistentEntityStore.currentTransaction?.environmentTransaction?.getUserObject(this@GraalContextPoolImpl) as? Context)
        set(value) {
            // Null is stored as the pool itself, which the getter's safe cast reads back as null;
            // outside a transaction nothing is kept.
            persistentEntityStore.currentTransaction?.environmentTransaction?.setUserObject(this@GraalContextPoolImpl, value ?: this@GraalContextPoolImpl)
        }

    /**
     * The bound context is used only when it can be removed from the queue, so two callers never
     * get it from here at once.
     */
    override fun createContext(): Context =
        warmedUpContext?.takeIf { availableContexts.remove(it) } ?:
            (if (closed) scriptingContextFactory.newContext() else availableContexts.poll() ?: scriptingContextFactory.newContext())
            .also { warmedUpContext = it }

    override fun closeContext(context: Context) {
        forgetWarmedUpIfNeeded(context)
        if (closed || availableContexts.size >= maxQueueSize) {
            context.close()
        } else {
            // Leaving detaches the context from this thread before another thread can poll it.
            context.leave()
            availableContexts.offer(context)
        }
    }

    override fun onContextInvalidation(context: Context) {
        forgetWarmedUpIfNeeded(context)
        availableContexts.remove(context)
    }

    private fun forgetWarmedUpIfNeeded(context: Context) {
        if (warmedUpContext == context) {
            warmedUpContext = null
        }
    }

    override fun close() {
        closed = true
        availableContexts.forEach { it.close(true) }
        availableContexts.clear()
        warmedUpContext = null
    }

    override fun canEnter(): Boolean = !closed
}
