/*
 * Returns a copy of a pluggable object that is bound to the calling thread's current Graal
 * context. It reuses a cached copy or re-evaluates the script. On a miss it pushes a loading
 * context, evaluates, and caches the result together with its context. It then copies the
 * evaluation, requirements, context pool and owner from the old object. The finally block always
 * pops the loading context.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.getRequiredGraalContext
import mu.KLogging
import org.graalvm.polyglot.Context
import org.springframework.stereotype.Service

@Service("scriptingObjectRefresher")
class ScriptingObjectRefresher(private val scriptingContextHolder: ScriptingContextHolder) {
    @Suppress("UNCHECKED_CAST")
    fun <T : PluggableObject> refresh(o: T): T {
        val evaluation = o.scriptEvaluation
        val cachedResult = evaluation.executionCache.get() as Pair<Context, PluggableObject>?

        if (cachedResult != null) {
            val (context, obj) = cachedResult
            // The identity check means an object built in a different Graal context is never
            // reused and is evaluated again.
            if (context === getRequiredGraalContext()) {
                return obj as T
            }
        }

        scriptingContextHolder.set(ScriptLoadingContext(evaluation.scriptFullName))
        try {
            val created = o.runner.doEvaluate(o.xdPluginEntry, isRefreshing = true)
            evaluation.executionCache.set(getRequiredGraalContext() to created)
            created as T
            created.scriptEvaluation = evaluation
            if (created is RequirementsContainer && o is RequirementsContainer) {
                created.requirements = o.requirements
            }
            created.contextPool = o.contextPool
            created.setOwner(o.xdPluginEntry)
            return created
        } finally {
            scriptingContextHolder.remove()
        }
    }

    companion object : KLogging()
}
