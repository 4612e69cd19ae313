/*
 * Turns plugin script entries into pluggable objects, attaches a Graal context pool to each, and
 * caches the objects of unmodified predefined scripts by full name. loadObject first tries the
 * cache through getPredefinedObject and otherwise loads afresh, and both paths end in
 * defineTypeAndLoadObject and then fillContextPool. While a script evaluates, a
 * ScriptLoadingContext in scriptingContextHolder collects the names of scripts it requires, and
 * these become the container's dependencies. Within a transaction,
 * loadObjectAndAssociateWithTransaction reloads a changed script together with every script that
 * depends on it, and it throws one localized exception if any of them fail.
 */
package jetbrains.youtrack.scripts.model

import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl
import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.internals.runInContext
import jetbrains.youtrack.scripts.model.LoadedPluggableObjectsLocal.LoadedObjectContainer
import jetbrains.youtrack.scripts.persistent.EvaluationScriptRunner
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.persistent.GraalContextPoolFactory
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.restricted.ScriptEvaluation
import kotlinx.dnq.session
import kotlinx.dnq.util.getDBName
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
open class LoadedPluggableObjects {
    @Autowired
    lateinit var graalContextPoolFactory: GraalContextPoolFactory

    /**
     * Holds only containers for predefined unmodified scripts whose dependencies were all
     * predefined unmodified when loaded, and never an ErroneousObject.
     */
    private val objectContainers = ConcurrentHashMap<String, LoadedObjectContainer>()

    /**
     * Returns null for custom or edited scripts so that loadObject falls back to doLoadObject. A
     * cache hit returns a new container around the same cached pluggable object and dependency
     * set.
     */
    private fun getPredefinedObject(xdPluginEntry: XdPluginEntry, rethrowErrors: Boolean): LoadedObjectContainer? {
        if (!xdPluginEntry.isPredefinedUnmodified) {
            return null
        }
        val scriptFullName = xdPluginEntry.fullName
        val container = objectContainers[scriptFullName.toString()]
        if (container != null) {
            // Dependencies can be edited after caching, so they are checked again on each hit, and
            // a stale entry falls through to a reload.
            val dependsOnPredefinedScripts = container.dependsOn.all { it.isPredefinedUnmodified }
            if (dependsOnPredefinedScripts) {
                return loadedPluggableObjectsLocal.LoadedObjectContainer(container.pluggableObject, container.dependsOnScripts)
            }
        }
        val loadedObjectContainer = defineTypeAndLoadObject(xdPluginEntry, rethrowErrors)
        val allRequiredScriptsAreUnchanged = loadedObjectContainer.dependsOn.all { it.isPredefinedUnmodified }
        val pluggableObject = loadedObjectContainer.pluggableObject
        // Objects whose dependencies are all predefined share predefinedRulesPool, while the rest
        // get the pool their runner provides.
        fillContextPool(pluggableObject) {
            if (allRequiredScriptsAreUnchanged) {
                graalContextPoolFactory.predefinedRulesPool
            } else {
                pluggableObject.runner.contextPoolOf(pluggableObject)
            }
        }
        if (allRequiredScriptsAreUnchanged && loadedObjectContainer.pluggableObject !is ErroneousObject) {
            val key = scriptFullName.toString()
            // putIfAbsent keeps the first container stored when two threads load the same script,
            // so the caller may get a different container than the cached one.
            if (objectContainers[key] == null) {
                objectContainers.putIfAbsent(key, loadedObjectContainer)
            }
        }
        return loadedObjectContainer
    }

    internal fun loadObject(script: XdPluginEntry, rethrowErrors: Boolean): LoadedObjectContainer {
        return getPredefinedObject(script, rethrowErrors) ?: doLoadObject(script, rethrowErrors)
    }

    private fun doLoadObject(script: XdPluginEntry, rethrowErrors: Boolean): LoadedObjectContainer {
        val container = defineTypeAndLoadObject(script, rethrowErrors)
        val pluggableObject = container.pluggableObject
        fillContextPool(pluggableObject) { pluggableObject.runner.contextPoolOf(pluggableObject) }
        return container
    }

    /**
     * A MiscellaneousObject always gets a new default pool, and poolProvider is not invoked for
     * it.
     */
    private fun fillContextPool(pluggableObject: PluggableObject, poolProvider: () -> GraalContextPool) {
        pluggableObject.contextPool = when (pluggableObject) {
            is MiscellaneousObject -> graalContextPoolFactory.newDefaultContextPool()
            else -> poolProvider.invoke()
        }
    }

    /**
     * The finally block clears and removes the loading context, so a later load on the same thread
     * does not inherit required names.
     */
    private fun defineTypeAndLoadObject(script: XdPluginEntry, rethrowErrors: Boolean): LoadedObjectContainer {
        val scriptFullName = script.fullName
        val context = ScriptLoadingContext(scriptFullName)
        scriptingContextHolder.set(context)
        try {
            // Null from loadJsObject covers ignored plugins, blank scripts and evaluations that
            // return null.
            val so = loadJsObject(script) ?: MiscellaneousObject(scriptFullName.toString())
            return createObjectContainer(context, so)
        } catch (e: Exception) {
            // With rethrowErrors false, a failure becomes an ErroneousObject that keeps the
            // dependencies recorded before the exception.
            if (rethrowErrors) {
                throw e
            }

            val so = ErroneousObject(e, scriptFullName.toString())
            logger.warn(e) { "Failed to load JS object" }
            return createObjectContainer(context, so)
        } finally {
            context.clearRequiredScripts()
            scriptingContextHolder.remove()
        }
    }

    /**
     * Open so that subclasses can widen or narrow the set of skipped plugins.
     */
    open fun isScriptIgnored(script: XdPluginEntry): Boolean {
        return script.plugin.name in IGNORED_PACKAGES
    }

    private fun loadJsObject(script: XdPluginEntry): PluggableObject? {
        if (isScriptIgnored(script)) {
            return null
        }
        if (script.script.isBlank()) {
            return null
        }
        // Evaluation runs in the shared evaluation pool, and only a non-null result receives an
        // owner and a ScriptEvaluation.
        return runInContext(graalContextPoolFactory.evaluationContextPool) {
            EvaluationScriptRunner().evaluate(script)
        }?.apply {
            setOwner(script)
            scriptEvaluation = ScriptEvaluation(script.fullName, this)
        }
    }

    /**
     * A script already handled in this transaction is just flagged as updated. Otherwise the
     * script, unless removed, and each non-removed cached dependant are reloaded. For example,
     * when script A is removed and B requires it, only B is loaded, and if B fails the error says
     * A cannot be removed and lists B.
     */
    internal fun loadObjectAndAssociateWithTransaction(script: XdPluginEntry) {
        currentlyProcessedObjects.get()[script]?.run {
            scriptUpdatedInCurrentTransaction = true
            return
        }

        val dependants: List<XdPluginEntry> = loadedPluggableObjectsLocal.scriptingObjects
            .filter { it.value.dependsOn.contains(script) }
            .map { it.key }
        val allAffectedScripts = (if (script.isRemoved) emptyList() else listOf(script)) + dependants.filter { !it.isRemoved }
        val errors = arrayListOf<Exception>()
        for (affected in allAffectedScripts) {
            try {
                // rethrowErrors is true here, so load failures land in the catch instead of
                // becoming ErroneousObjects.
                loadObject(affected, true).apply {
                    // A dependant counts as updated only when its own entity has property changes
                    // in the current session, while the triggering script always counts.
                    scriptUpdatedInCurrentTransaction = if (affected != script) {
                        ((transientEntityStore as TransientEntityStore).session.transientChangesTracker as TransientChangesTrackerImpl).hasPropertyChanges(
                            affected.entity as TransientEntity,
                            LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionContainerClosure2x1x1.getDBName()
                        )
                    } else {
                        true
                    }
                    currentlyProcessedObjects.get()[affected] = this
                    val so = pluggableObject
                    LoadedPluggableObjectsLocal.logger.info { "Loaded object ${so.fqName} of type ${so::class.java}" }
                }
            } catch (e: Exception) {
                errors += e
                logger.trace(e, LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionClosure2x2)
            }
        }
        if (errors.isNotEmpty()) {
            // Any failure discards every object recorded for the transaction, including ones that
            // loaded successfully.
            clearObjectsAssociatedWithTransaction()
            // A cause is attached only when exactly one script failed; with several failures the
            // cause is null and the messages are joined into the text.
            val theOnlyError = errors.singleOrNull()
            if (script.isRemoved) {
                throw LocalizedLogicException(
                    LocalizationObject(
                        "WorkflowRule.Cannot_remove_script_{0}_because_the_following_scripts_require_on_it_{1}",
                        script.name,
                        allAffectedScripts.joinToString(transform = LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionClosure3)
                    ),
                    theOnlyError
                )
            } else {
                throw LocalizedLogicException(
                    LocalizationObject(
                        "WorkflowRule.Error_while_loading_script_{0}_Causes_are_{1}",
                        script.fullName,
                        errors.joinToString(separator = "\n", transform = LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionClosure4)
                    ),
                    theOnlyError
                )
            }
        }
    }

    private fun createObjectContainer(context: ScriptLoadingContext, so: PluggableObject): LoadedObjectContainer {
        // The names are copied because the context's set is cleared right afterwards.
        val requiredScriptsCopy = HashSet(context.requiredScriptNames)
        val loadedObjectContainer = loadedPluggableObjectsLocal.LoadedObjectContainer(so, requiredScriptsCopy)
        context.clearRequiredScripts()
        return loadedObjectContainer
    }

    companion object {
        /**
         * Scripts from these plugins are never evaluated and load as MiscellaneousObject.
         */
        private val IGNORED_PACKAGES = setOf("@jetbrains/youtrack-scripting-api", "@jetbrains/kotlin", "@jetbrains/kotlin-workflow-api")
    }
}
