/*
 * Builds an inspector connection that resolves its execution context from the currently logged-in
 * user's debug properties. Constructing a server stores its env in debugEnvironment, which
 * UsersDebugProperties.initSession reads, so a server has to exist before any per-user session is
 * initialised.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.api.instrumentation.TruffleInstrument
import com.oracle.truffle.tools.chromeinspector.InspectorExecutionContext
import com.oracle.truffle.tools.chromeinspector.server.InspectorServerConnection
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.security.loggedInUser
import mu.KLogging
import java.net.URI

class DebuggerServer(val env: TruffleInstrument.Env, val contextName: String?, val sourcePath: List<URI>?) {
    companion object: KLogging()

    init {
        debugEnvironment.env = env
        logger.debug {
            "New debug environment is assigned"
        }
    }

    /**
     * The custom getter creates a new connection object on every access; each one keeps no state
     * and looks everything up when called.
     */
    val connection: InspectorServerConnection
        get() = object : InspectorServerConnection {
            override fun getURL(): String {
                // The !! operator throws NullPointerException when the configured base URL is
                // null.
                return xdNotificationsConfig.baseUrl!!
            }

            override fun getExecutionContext(): InspectorExecutionContext? {
                // A user without an entry gets null; if an entry exists but initSession has not
                // yet run, reading context throws UninitializedPropertyAccessException.
                val value = userDebugPropertiesMap[loggedInUser]
                return value?.context
            }

            override fun close() {
                throw UnsupportedOperationException("close is redundant here")
            }

            override fun consoleAPICall(type: String, text: Any) {
                throw UnsupportedOperationException("consoleAPICall is redundant here")
            }
        }
}
