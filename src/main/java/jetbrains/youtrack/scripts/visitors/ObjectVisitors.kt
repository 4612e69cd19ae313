/*
 * Builds a key-to-visitor registry from every injected ObjectVisitor and serves lookups by key.
 * Both lazy values are computed on first use, so they must not be touched before Spring has
 * injected the list.
 */
package jetbrains.youtrack.scripts.visitors

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("objectVisitors")
class ObjectVisitors {

    @Autowired
    lateinit var objectVisitors: List<ObjectVisitor<*, *>>

    /**
     * Keys of TopLevelVisitor beans, with higher priority first; RootVisitor probes them in this
     * order.
     */
    val topLevelKeysSorted by lazy {
        val topLevel = visitors.values.filterIsInstance(TopLevelVisitor::class.java)
        topLevel.sortedByDescending { it.priority }
            .flatMap { (it as ObjectVisitor<*, *>).keys }
    }

    private val visitors: Map<String, ObjectVisitor<*, *>> by lazy {
        objectVisitors.fold(mutableMapOf<String, ObjectVisitor<*, *>>()) { map, visitor ->
            visitor.keys.forEach {
                val visitor1 = map.put(it, visitor)
                // A key claimed by two visitors fails with IllegalArgumentException; the !! is
                // only evaluated in the message, where the previous visitor is non-null.
                require(visitor1 == null) {
                    "Visitors of class ${visitor1!!.javaClass.name} and ${visitor.javaClass.name} declare the same key: $it"
                }
            }
            map
        }
    }

    /**
     * Throws if the key is unknown. The cast is unchecked, so the caller must pass values of the
     * type that visitor expects.
     */
    operator fun get(key: String): ObjectVisitor<Any, Any?> {
        @Suppress("UNCHECKED_CAST")
        return requireNotNull(visitors[key] as? ObjectVisitor<Any, Any?>) {
            "No visitor registered under key $key"
        }
    }
}
