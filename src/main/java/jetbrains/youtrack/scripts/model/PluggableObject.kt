package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.restricted.ScriptEvaluation
import mu.KLogger
import org.slf4j.MDC

/**
 * Abstract class for loading and executing object.
 *
 * @property[name] The script name used while no full name is assigned yet
 */
abstract class PluggableObject(val name: String) {
    /**
     * This is set once by setOwner. Until then fqName reports a placeholder and withLogging uses
     * name.
     */
    protected lateinit var fullName: ScriptFullName
    open lateinit var scriptEvaluation: ScriptEvaluation
    open var title: String? = null

    open val isGlobal = false

    @Volatile
    lateinit var contextPool: GraalContextPool

    open val logger: KLogger
        get() = runner.logger

    abstract val shortTypeName: String
    open val relatedAppTag: XdAppTag?
        get() = null

    val xdPluginEntry: XdPluginEntry
        get() = XdPluginEntry.findByFullName(fqName) ?: error("No script exists in DB with name $fqName")

    abstract val runner: AbstractScriptRunner<*>

    open val fqName: String
        get() = if (::fullName.isInitialized) fullName.toString() else "No name yet"

    /**
     * Whether tracing is enabled for the plugin entry of this object
     */
    open val traceEnabled: Boolean
        get() = xdPluginEntry.traceEnabled

    /**
     * Puts the script name into the log context while [call] runs
     */
    fun withLogging(call: () -> Boolean) = (if (::fullName.isInitialized) fqName else name).let {
        try {
            // The key is removed in finally, so the name does not stay in the log context after
            // call returns or throws.
            MDC.put("script_name", it)
            call()
        } finally {
            MDC.remove("script_name")
        }
    }

    /**
     * Assigns the owning plugin entry; the owner can be set only once
     */
    fun setOwner(owner: XdPluginEntry) {
        // A second call throws, even with the same owner.
        if (::fullName.isInitialized) {
            throw IllegalStateException("Can't overwrite owner: $fullName to ${owner.fullName}")
        }
        fullName = owner.fullName
    }

    fun <T> runInContext(r: () -> T): T = jetbrains.youtrack.scripts.internals.runInContext(contextPool, r)
}
