/*
 * Keeps a single shared GraalVM Context and a ready flag. createContext hands out that same
 * context and clears the flag, and closeContext leaves the context and sets the flag again.
 * Invalidation or refresh swaps in a fresh context from the factory before closing the old one.
 */
package jetbrains.youtrack.scripts.persistent

import org.graalvm.polyglot.Context

class SingleContextPool(override val scriptingContextFactory: ScriptingContextFactory) : GraalContextPool() {
    @Volatile
    private var defaultContext = scriptingContextFactory.newContext()

    @Volatile private var isReady = true

    override fun closeContext(context: Context) {
        context.leave()
        isReady = true
    }

    override fun createContext(): Context {
        isReady = false
        return defaultContext
    }

    override fun onContextInvalidation(context: Context) {
        refresh()
    }

    override fun close() {
        isReady = true
        defaultContext.close(true)
    }

    override fun refresh() {
        val oldOne = defaultContext
        defaultContext = scriptingContextFactory.newContext()
        isReady = true
        try {
            // The old context is closed without cancelling running code. Any failure is only
            // logged, because the replacement is already installed.
            oldOne.close(false)
        } catch (e: Exception) {
            logger.warn("can't close old context", e)
        }
    }

    override fun canEnter() = isReady

}
