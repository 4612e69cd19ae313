/*
 * Evaluates a bundled JavaScript classpath resource in the given Rhino scope and returns the same
 * context, turning any IOException into a RuntimeException.
 */
package jetbrains.youtrack.scripts.model

import java.io.IOException
import java.io.InputStreamReader

import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

const val INITIAL_SCRIPT = "jetbrains/youtrack/scripts/model/initialscript.js"

fun loadInitialScript(ctx: Context, scope: Scriptable): Context {
    try {
        ctx.evaluateReader(
                scope,
                InputStreamReader(ScriptingContextHolder::class.java.classLoader.getResourceAsStream(INITIAL_SCRIPT)),
                INITIAL_SCRIPT, 1, null)
        return ctx
    } catch (e: IOException) {
        throw RuntimeException("Exception when loading initial script ", e)
    }

}
