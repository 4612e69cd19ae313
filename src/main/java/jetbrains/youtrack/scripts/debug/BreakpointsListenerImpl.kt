/*
 * Receives breakpoint events from the Chrome inspector and counts outstanding suspensions; suspend
 * and resume events also start and stop the pause timer through BreakpointsLifeSpanHandler. Create
 * and dispose events are only logged.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.api.debug.Breakpoint
import com.oracle.truffle.api.debug.DebuggerSession
import com.oracle.truffle.tools.chromeinspector.BreakpointsListener
import mu.KLogging
import java.util.concurrent.atomic.AtomicInteger

class BreakpointsListenerImpl(val handler: BreakpointsLifeSpanHandler) : BreakpointsListener {
    /**
     * Suspensions not yet matched by a resume; canSuspend answers true only while this is zero, so
     * a new suspension is refused while one is outstanding.
     */
    private val suspendedThreadCounter = AtomicInteger()

    companion object : KLogging()

    override fun canSuspend(session: DebuggerSession?): Boolean {
        return suspendedThreadCounter.get() == 0
    }

    override fun onBreakpointSuspend(session: DebuggerSession?) {
        logger.info("BREAKPOINTS LISTENER: onBreakpointPause")
        suspendedThreadCounter.incrementAndGet()
        handler.addToPausedDebugSessionsTimestampsMap()
    }

    override fun onBreakpointResume(session: DebuggerSession?) {
        logger.info("BREAKPOINTS LISTENER: onBreakpointResume")
        // Each resume must pair with a suspend; a missed resume would leave the counter above zero
        // and make canSuspend return false from then on.
        suspendedThreadCounter.decrementAndGet()
        handler.removeFromPausedDebugSessionsTimestampsMap()
    }

    override fun onBreakpointCreate(breakpointsNumber: Int, newBreakpointId: String?) {
        logger.debug("BREAKPOINTS LISTENER: onBreakpointCreate. Number of breakpoints: $breakpointsNumber, New Breakpoint Id: $newBreakpointId")
    }

    override fun onBreakpointDispose(id: String?, sessionCount: Int, allPossibleBreakpoints: MutableList<Breakpoint>?) {
        logger.debug("BREAKPOINTS LISTENER: onBreakpointDispose. Breakpoint Id: $id, session count: $sessionCount")
    }

    override fun onBreakpointDispose(errorMsg: String?) {
        logger.debug("BREAKPOINTS LISTENER: onBreakpointDispose error $errorMsg")
    }
}
