/*
 * Holds one user's debug token, execution context and inspector session. The fields are volatile
 * so that values written by initSession on one thread are visible to other threads, such as the
 * connection's context lookup.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.tools.chromeinspector.InspectorExecutionContext
import com.oracle.truffle.tools.chromeinspector.server.InspectServerSession
import java.io.IOException
import java.io.PrintWriter

class UsersDebugProperties {
    @Volatile
    var token: String? = null
    @Volatile
    lateinit var context: InspectorExecutionContext
    @Volatile
    lateinit var inspectorSession: InspectServerSession

    /**
     * Replaces the context first, so that the new session is built on the fresh context.
     */
    fun initSession(breakpointsLifeSpanHandler: BreakpointsLifeSpanHandler){
        // Error output goes to the env's err stream with auto-flush.
        context = InspectorExecutionContext("Context per user", false,
                false, debugEnvironment.env, emptyList(),
                PrintWriter(debugEnvironment.env.err(), true))
        // The isInitialized check avoids an exception on the first call; an IOException from
        // closing the old session is ignored, so the replacement still goes ahead.
        if (this::inspectorSession.isInitialized) {
            try {
                inspectorSession.sendClose()
            } catch (e: IOException) {
            }
        }
        val breakpointsListener = BreakpointsListenerImpl(breakpointsLifeSpanHandler)
        inspectorSession = InspectServerSession.create(context, false, null)
    }
}
