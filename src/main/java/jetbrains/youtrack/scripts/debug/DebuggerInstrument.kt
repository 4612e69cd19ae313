/*
 * Registers a Truffle instrument that, only when isYoutrackHosted() returns false, builds a
 * DebuggerServer and publishes a Chrome Inspector object as the instrument's TruffleObject
 * service. onCreate and onFinalize share the connectionWatcher field: finalisation can block only
 * if creation took the non-hosted branch. The instrument also exposes a single boolean option
 * whose name is its own id.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.api.instrumentation.TruffleInstrument
import com.oracle.truffle.api.instrumentation.TruffleInstrument.Registration
import com.oracle.truffle.api.interop.TruffleObject
import com.oracle.truffle.tools.chromeinspector.objects.Inspector
import com.oracle.truffle.tools.chromeinspector.server.ConnectionWatcher
import jetbrains.youtrack.core.isYoutrackHosted
import mu.KLogging
import org.graalvm.options.OptionCategory
import org.graalvm.options.OptionDescriptor
import org.graalvm.options.OptionDescriptors
import org.graalvm.options.OptionKey
import org.graalvm.options.OptionStability

@Registration(id = DebuggerInstrument.INSTRUMENT_ID, name = "YouTrack Scripts Debugger", version = DebuggerInstrument.VERSION, services = [TruffleObject::class])
class DebuggerInstrument : TruffleInstrument() {

    /**
     * Stays null on the hosted path, and onFinalize then treats it as nothing to wait for.
     */
    private var connectionWatcher: ConnectionWatcher? = null

    /**
     * Defaults to true and is named with INSTRUMENT_ID, which is "scriptsDebugger".
     */
    private val optionDescriptor: OptionDescriptor = OptionDescriptor
            .newBuilder(OptionKey(true), INSTRUMENT_ID)
            .deprecated(false)
            .help("Enable the debugger for scripts")
            .category(OptionCategory.USER)
            .stability(OptionStability.STABLE)
            .build()

    override fun onCreate(env: TruffleInstrument.Env) {
        if (!isYoutrackHosted()) {
            connectionWatcher = ConnectionWatcher()
            val server = DebuggerServer(env, "Main Context", emptyList())
            // The Inspector reads the execution context through this lambda each time it needs it,
            // so it sees whichever per-user context the connection resolves at that moment; the
            // three-argument factory always yields null.
            env.registerService(Inspector(env, server.connection, { _, _, _ -> null }, { server.connection.executionContext }))
            logger.debug { "Debugger instrument is created" }
        }
    }

    override fun onFinalize(env: TruffleInstrument.Env) {
        logger.debug { "Debugger: on finalize, connection watcher is not null: ${connectionWatcher != null}" }
        // Comparing with true makes both a null watcher and a false answer skip the wait.
        if (connectionWatcher?.shouldWaitForClose() == true) {
            logger.debug { "Waiting for the debugger to disconnect..." }
            connectionWatcher?.waitForClose()
        }
    }

    override fun getOptionDescriptors(): OptionDescriptors {
        return object : OptionDescriptors {
            override fun iterator(): MutableIterator<OptionDescriptor> {
                // A fresh list is built on each call, so removing through this iterator never
                // affects the stored descriptor.
                return mutableListOf(optionDescriptor).iterator()
            }

            override fun get(optionName: String): OptionDescriptor? {
                // Only an exact name match returns the descriptor; for example,
                // "scriptsDebugger.x" gives null.
                return if (optionDescriptor.name == optionName) optionDescriptor else null
            }
        }
    }

    /**
     * Both ids are const so that the Registration annotation above can refer to them.
     */
    companion object: KLogging() {
        const val INSTRUMENT_ID = "scriptsDebugger"
        const val VERSION = "0.1"
    }
}
