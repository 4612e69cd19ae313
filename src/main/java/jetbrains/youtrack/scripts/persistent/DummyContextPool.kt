/*
 * GraalContextPool that does no pooling: each getContext creates a new context from the factory
 * and each release closes it. Invalidation and close do nothing, and canEnter always returns true.
 */
package jetbrains.youtrack.scripts.persistent

import org.graalvm.polyglot.Context

class DummyContextPool(override val scriptingContextFactory: ScriptingContextFactory
) : GraalContextPool() {

    override fun closeContext(context: Context) {
        context.close()
    }

    override fun createContext(): Context {
        return scriptingContextFactory.newContext()
    }

    override fun onContextInvalidation(context: Context) {
    }

    override fun close() {
    }

    override fun canEnter(): Boolean {
        return true
    }

}
