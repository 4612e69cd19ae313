/*
 * Lazy debug-log message, used by transform when visiting a script's exported value yields null.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.ScriptFullName

internal class AbstractScriptRunnerTransformExportedClosure1x1(private val scriptFullName: ScriptFullName) : () -> Any? {
    override fun invoke(): Any? {
        return "$scriptFullName does not export any pluggable object"
    }
}
