// Stand-in for the host server's request context (jetbrains.charisma.context): the context of the request the current
// thread processes, where request-scoped values are kept. The host's HTTP layer opens it with withContext.
package jetbrains.charisma.context

import java.util.Collections

open class StatefulContext {
    val attributes: MutableMap<Any, Any?> = Collections.synchronizedMap(HashMap())
}

object ContextProvider {
    private val current = ThreadLocal<StatefulContext?>()

    /** The context of the current thread; null outside a request. */
    @JvmStatic
    fun getContext(): StatefulContext? = current.get()

    /** Runs [block] in a new context (or in the current one, when there is one). */
    @JvmStatic
    fun <T> withContext(block: () -> T): T {
        if (current.get() != null) return block()
        current.set(StatefulContext())
        try {
            return block()
        } finally {
            current.remove()
        }
    }
}
