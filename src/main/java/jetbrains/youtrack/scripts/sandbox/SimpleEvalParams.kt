/*
 * Stores evaluation parameters in an in-memory, insertion-ordered map; each save overwrites any
 * earlier value for that key.
 */
package jetbrains.youtrack.scripts.sandbox

import jetbrains.youtrack.core.annotations.PluginSandbox

class SimpleEvalParams(): AbstractEvaluationParameters {
    val map = mutableMapOf<String, Any?>()

    /**
     * Counts a key saved with null as present, because it checks keys rather than values.
     */
    @PluginSandbox
    override fun hasValue(key: String): Boolean = map.containsKey(key)

    @PluginSandbox
    override fun loadValue(key: String): Any? = map[key]

    @PluginSandbox
    override fun saveValue(key: String, value: Any?) {
        map[key] = value
    }

    @PluginSandbox
    override fun valueKeys(): List<String> = map.keys.toList()
}
