/*
 * Base for GraalVM context pools, with subclasses deciding how contexts are created and closed.
 * getContext creates a context, enters it and records it in graalContext before returning it.
 * releaseContext closes it through the subclass and clears graalContext even if closing throws, so
 * the two calls are meant to be used in pairs.
 */
package jetbrains.youtrack.scripts.persistent

import mu.KLogging
import org.graalvm.polyglot.Context

abstract class GraalContextPool {
    companion object : KLogging()

    fun getContext(): Context {
        val context = createContext()
        context.enter()
        graalContext.set(context)
        return context
    }

    fun releaseContext(context: Context) {
        try {
            closeContext(context)
        } finally {
            graalContext.remove()
        }
    }

    abstract val scriptingContextFactory: ScriptingContextFactory

    protected abstract fun createContext(): Context
    protected abstract fun closeContext(context: Context)
    abstract fun onContextInvalidation(context: Context)
    open fun refresh() {}
    abstract fun canEnter(): Boolean
    abstract fun close()
}
