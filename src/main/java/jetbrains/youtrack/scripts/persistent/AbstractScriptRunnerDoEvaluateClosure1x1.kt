/*
 * Lazy log message that builds the success text only when invoked; doEvaluate passes it to
 * logger.trace.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.ScriptFullName

internal class AbstractScriptRunnerDoEvaluateClosure1x1(private val scriptFullName: ScriptFullName) : () -> Any? {
    override fun invoke(): Any? {
        return "Script ${scriptFullName} successfully evaluated"
    }
}
