/*
 * Builds GraalVM JavaScript contexts for scripts. All contexts share one lazily built Engine,
 * which is configured from the options map. A single Context.Builder combines that engine with a
 * HostAccess policy, the ScriptingClassShutter class-name filter and a file system over the script
 * sources. classShutter and scriptSourceProvider are lateinit and are read by the lazy blocks on
 * first use, so both must be set before the first call to newContext. Each new context gets a
 * console object evaluated from a bundled script.
 */
package jetbrains.youtrack.scripts.persistent

import java.io.File

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.isYoutrackHosted
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.loader.evalAuxScriptSource
import jetbrains.youtrack.scripts.restricted.ScriptSourceProvider
import jetbrains.youtrack.scripts.sandbox.EvaluationException

import mu.KLogging

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.HostAccess

open class ScriptingContextFactory(private val timeoutPropertyName: String = "youtrack.workflow.timeout") {

    class ScriptTimeOutException(message: String?) : EvaluationException(message)

    /**
     * Uses default synchronised lazy mode. Access to members of Class, Runtime, Thread and File is
     * denied. Members annotated with PluginSandbox are opened, and each executable from
     * classShutter.allowedMethods is then allowed one by one.
     */
    private val hostAccess: HostAccess by lazy {
        HostAccess.newBuilder()
            .also {
                it.denyAccess(Class::class.java)
                it.denyAccess(Runtime::class.java)
                it.denyAccess(Thread::class.java)
                it.denyAccess(File::class.java)
                // Lets scripts index Java Lists and arrays as if they were JavaScript arrays.
                it.allowListAccess(true)
                it.allowArrayAccess(true)
                it.allowAccessAnnotatedBy(PluginSandbox::class.java)
            }
            .also { builder ->
                classShutter.allowedMethods.forEach { builder.allowAccess(it) }
            }
            .build()
    }

    lateinit var classShutter: ScriptingClassShutter
    open lateinit var scriptSourceProvider: ScriptSourceProvider

    /**
     * With PUBLICATION, threads that race on first access may each run the initializer, but every
     * caller then sees only the first stored instance.
     */
    private val scriptsFileSystem: ScriptsFileSystem by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ScriptsFileSystem(scriptSourceProvider)
    }

    /**
     * Computing the options also forces scriptsFileSystem, because its ROOT_FOLDER becomes the
     * CommonJS working directory.
     */
    val options: Map<String, String> by lazy(LazyThreadSafetyMode.PUBLICATION) { composeOptions() }

    val engine: Engine by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Engine.newBuilder()
            .allowExperimentalOptions(true)
            .options(options)
            .build()
    }

    /**
     * The builder is reused, and each build() produces a separate Context with these same
     * settings. File IO is allowed only through scriptsFileSystem, not the host disk directly.
     */
    private val contextBuilder: Context.Builder by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Context.newBuilder("js")
            .engine(engine)
            .allowExperimentalOptions(true)
            .allowIO(true)
            .allowHostAccess(hostAccess)
            .allowHostClassLookup(classShutter::visibleToScripts)
            .fileSystem(scriptsFileSystem)
    }

    /**
     * The default is passed as a string so that a missing parameter parses normally. For example,
     * "5000" gives 5000, while "abc" logs a warning and returns getDefaultTimeout(), which is
     * 180000 unless a subclass overrides it.
     */
    open fun getTimeout(): Long {
        val parameter = ConfigurationParameter.getParameter(
            timeoutPropertyName,
            getDefaultTimeout().toString()
        )
        return try {
            parameter.toLong()
        } catch (e: NumberFormatException) {
            logger.warn(e) { "Failed to parse $timeoutPropertyName parameter, using default" }
            getDefaultTimeout()
        }
    }

    /**
     * Returns a read-only copy, so later changes cannot affect the engine options.
     */
    private fun composeOptions(): Map<String, String> {
        return mutableMapOf(
            "js.commonjs-require" to "true",
            "js.experimental-foreign-object-prototype" to "true",
            "js.console" to "false",
            "js.commonjs-require-cwd" to scriptsFileSystem.ROOT_FOLDER, // Should match root path in ScriptsFileSystem
            "engine.WarnInterpreterOnly" to "false",
        )
            .also { options ->
                if (!isYoutrackHosted()) {
                    // Added only on installations that are not hosted.
                    options["scriptsDebugger"] = "true"
                }
            }
            .toMap()
    }

    /**
     * The built-in console is turned off by "js.console" set to "false", so a script-defined
     * console is evaluated in each new context and bound as the global console.
     */
    open fun newContext(): Context {
        val context = contextBuilder.build()

        val console = evalAuxScriptSource(context, "youtrack-scripts/src/main/resources", "jetbrains/youtrack/scripts/console.js")
        context.getBindings("js").also { jsGlobal ->
            jsGlobal.putMember("console", console)
        }

        return context
    }

    /**
     * Throws java.lang.Error instead of an Exception, so handlers that catch only Exception do not
     * catch it.
     */
    protected fun reportScriptWasForciblyStopped() {
        throw Error(localizer.localizedMsg("ScriptingContextFactory.Execution_of_the_script_was_forcebly_stopped"))
    }

    /**
     * The message reads getTimeout() again, so it shows the current configured value.
     */
    protected open fun reportScriptTimedOut() {
        throw Error(
            localizer.localizedMsg(
                "WorkflowContextFactory.Execution_of_a_rule_took_more_then_{0}_milliseconds",
                getTimeout()
            )
        )
    }

    /**
     * This value also serves as the fallback string in getTimeout.
     */
    protected open fun getDefaultTimeout(): Long {
        return DEFAULT_TIMEOUT
    }

    companion object : KLogging() {
        private const val WORKFLOW_TIMEOUT_PROPERTY_NAME = "youtrack.workflow.timeout"
        private const val DEFAULT_TIMEOUT = 180000L // three minutes
    }
}
