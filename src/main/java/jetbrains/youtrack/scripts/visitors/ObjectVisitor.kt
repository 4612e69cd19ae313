/*
 * Base for visitors that turn script values into typed results, each registered under the keys
 * passed to its constructor. VisitingContext dispatches a value to the visitor found by key in
 * objectVisitors and keeps a dotted path, so nested visitors read namespaced property names
 * through toFqn. Action lookup wraps a script function with an auxiliary ctx.js script. It returns
 * an Action that runs the function under telemetry and then, when the transient session has no
 * changed entities, publishes the event producer's messages.
 */
package jetbrains.youtrack.scripts.visitors

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.event.EventProducerManager
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.scripts.loader.evalAuxScriptSource
import jetbrains.youtrack.scripts.metrics.actionScriptTelemetry
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.model.Action
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredGraalContext
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.graalvm.polyglot.Value

abstract class ObjectVisitor<T, in O>(val keys: Set<String>) {
    abstract fun visit(o: O, ctx: VisitingContext): T

    class VisitingContext(val scriptFullName: String, val isRefreshing: Boolean) {
        /**
         * Dotted path of the object being visited; prefixes the names built by [toFqn].
         */
        private var currentPath: String = ""

        fun visit(visitorKey: String, o: Any): Any? {
            @Suppress("UNCHECKED_CAST")
            return (objectVisitors[visitorKey]!! as ObjectVisitor<Any, in Any>).visit(o, this)
        }

        /**
         * Extends the path with pathSuffix for the nested visit and restores the previous path
         * afterwards; an empty suffix leaves the path as it is. For example, path "a" with suffix
         * "b" visits under "a.b".
         */
        fun visit(visitorKey: String, o: Any, pathSuffix: String): Any? {
            val oldPath = currentPath
            if (pathSuffix.isNotEmpty()) {
                currentPath = currentWithDot() + pathSuffix
            }
            val result = visit(visitorKey, o)
            currentPath = oldPath
            return result
        }

        /**
         * With path "a.b", toFqn("name") gives "a.b.name"; with an empty path it gives just
         * "name".
         */
        fun toFqn(name: String): String = currentWithDot() + name

        /**
         * Adds a dot only when the path is non-empty and does not already end with one, so "a." is
         * not doubled.
         */
        private fun currentWithDot() = if (currentPath.isNotEmpty() && !currentPath.endsWith(".")) (currentPath + ".") else currentPath
    }

    protected fun findAction(no: Value, property: String): Action? {
        return findAction(no, property, false)
    }

    protected fun findRequiredAction(no: Value, property: String): Action {
        return findAction(no, property, true) ?: throw IllegalStateException("Suddenly required action is null: " + property)
    }

    private fun findAction(no: Value, property: String, required: Boolean): Action? {
        // When not required, a missing function returns null instead of an Action; in the required
        // branch, absence is handled by getRequiredProperty.
        val nf = if (required) no.getRequiredProperty(property, "function", Value::class.java) else no.getProperty(property, "function", Value::class.java) ?: return null
        // The wrapping happens once, at lookup, and every call of the returned Action reuses the
        // same wrapped function.
        val realNF = wrapFunction(no, nf)
        return object : Action {
            override fun action(context: AbstractObjectAwareContext) {
                actionScriptTelemetry.track(context) {
                    realNF.execute(context)
                }

                val transientSession = DnqUtils.getCurrentTransientSession()
                val changesTracker = transientSession.transientChangesTracker
                if (changesTracker.changedEntities.isEmpty()) {
                    eventManager.getProducer()?.let {
                        val currentContext = ContextProvider.getContext()
                        it.publishMessages(currentContext)
                    }
                }
            }
        }
    }

    /**
     * Fetched from the ServiceLocator on every access, not cached in the visitor.
     */
    private val eventManager: EventProducerManager
        get() = ServiceLocator.getBean("eventProducerManager") as EventProducerManager

    companion object {

        /**
         * The rule name, the message and the array of causes are passed as the arguments of the
         * localized message.
         */
        fun constructException(ruleName: String, message: String, vararg cause: Exception): LocalizedLogicException {
            return LocalizedLogicException(LocalizationObject("ObjectVisitor.Error_while_loading_script_for_rule_{0}_{1}", arrayOf(ruleName, message, cause)))
        }
    }

    protected fun wrapFunction(no: Value, nf: Value): Value {
        val ctx = getRequiredGraalContext()
        // Evaluates the auxiliary ctx.js script and calls its result with the script function,
        // returning whatever that call produces as the wrapped function.
        val wf = evalAuxScriptSource(ctx, "youtrack-scripts/src/main/resources", "jetbrains/youtrack/scripts/ctx.js")
        return wf.execute(nf)
    }
}
