package jetbrains.youtrack.scripts.persistent

import org.graalvm.polyglot.Value

fun Value.put(name: String, value: Any?) {
    putMember(name, value)
}

fun Value.put(vararg values: Pair<String, Any?>) {
    values.forEach { put(it.first, it.second) }
}
