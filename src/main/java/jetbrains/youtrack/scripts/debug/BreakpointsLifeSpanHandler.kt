/*
 * Records, per inspector session, when script execution paused on a breakpoint, in the map that
 * BreakpointsTimerService scans to resume sessions paused too long.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.tools.chromeinspector.server.InspectServerSession
import mu.KLogging

class BreakpointsLifeSpanHandler(val userDebugProperties: UsersDebugProperties,
                                 val pausedDebugSessionsTimestampsMap: MutableMap<InspectServerSession, Long>) {

    companion object : KLogging()

    fun addToPausedDebugSessionsTimestampsMap() {
        /**
         * putIfAbsent keeps the first pause time, so repeated hits before a resume do not restart
         * the timer.
         */
        pausedDebugSessionsTimestampsMap.putIfAbsent(userDebugProperties.inspectorSession, System.currentTimeMillis())
        logger.info("Breakpoint is hit, timer is started")
    }

    fun removeFromPausedDebugSessionsTimestampsMap() {
        pausedDebugSessionsTimestampsMap.remove(userDebugProperties.inspectorSession)
        logger.info("Script execution is resumed, timer is canceled")
    }
}
