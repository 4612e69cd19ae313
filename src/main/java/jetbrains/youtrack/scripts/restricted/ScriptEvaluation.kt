/*
 * Links a script's full name to its pluggable object, setting the back-reference on creation, and
 * keeps a cached context for each thread.
 */
package jetbrains.youtrack.scripts.restricted

import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.scripts.model.PluggableObject
import org.graalvm.polyglot.Context

class ScriptEvaluation(
    val scriptFullName: ScriptFullName,
    val pluggableObject: PluggableObject?
) {
    val executionCache: ThreadLocal<Pair<Context, PluggableObject?>?> = ThreadLocal()

    init {
        pluggableObject?.scriptEvaluation = this
    }
}
