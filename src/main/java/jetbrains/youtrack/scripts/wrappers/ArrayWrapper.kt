/*
 * Exposes a raw Java array to sandboxed scripts as a ScriptingSequence, with bounds-checked
 * indexing, first and last, emptiness tests, membership and iteration; isArray lets callers check
 * whether a value is an array before wrapping it.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.core.annotations.PluginSandbox

class ArrayWrapper(private val array: Array<Any>) : ScriptingSequence {

    @PluginSandbox
    fun first(): Any? = if (isNotEmpty) this[0] else null

    @PluginSandbox
    fun last(): Any? = if (isNotEmpty) this[size() - 1] else null

    @PluginSandbox
    val isEmpty: Boolean get() = size() == 0

    @PluginSandbox
    val isNotEmpty: Boolean get() = !isEmpty

    @PluginSandbox
    fun size(): Int {
        return array.size
    }

    @PluginSandbox
    operator fun get(index: Int): Any? {
        return if (this.isEmpty) {
            null
        } else if (index >= 0 && array.size > index) {
            array[index]
        } else {
            null
        }
    }

    @PluginSandbox
    operator fun contains(value: Any?): Boolean {
        return array.contains(value)
    }

    @PluginSandbox
    override operator fun iterator(): Iterator<Any?> {
        return object : Iterator<Any?> {

            private var index = 0

            @PluginSandbox
            override fun hasNext(): Boolean {
                return index < array.size
            }

            @PluginSandbox
            override fun next(): Any? {
                return array[index++]
            }
        }
    }

    companion object {
        @PluginSandbox
        @JvmStatic fun isArray(arrayCandidate: Any?): Boolean {
            return arrayCandidate != null && arrayCandidate.javaClass.isArray
        }
    }

}
