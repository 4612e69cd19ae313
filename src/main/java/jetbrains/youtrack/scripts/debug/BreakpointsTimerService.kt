/*
 * Scheduled job, run once a minute, that resumes script debug sessions left paused on a breakpoint
 * for over three minutes, using the timestamps BreakpointsLifeSpanHandler writes.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.tools.chromeinspector.InspectorDebugger
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scheduling.LocalScheduling
import mu.KLogging
import org.quartz.builders.SimpleTriggerBuilder.simpleTriggerBuilder
import org.quartz.triggers.OperableTrigger
import org.springframework.stereotype.Component
import java.util.concurrent.TimeUnit

@Component
@LocalScoped
class BreakpointsTimerService : LocalScheduling() {

    companion object: KLogging()

    override fun createTrigger() : OperableTrigger {
        return simpleTriggerBuilder()
                .withIntervalInMilliseconds(TimeUnit.MINUTES.toMillis(1))
                .build()
    }

    override fun shouldExecute(): Boolean {
        if (pausedDebugSessionsTimestampsMap.isEmpty()) {
            logger.trace("Scripts execution is not paused on any breakpoint")
            return false
        }
        return true
    }

    override fun execute() {
        // Sessions qualify once pause age exceeds 180000 ms; since checks run each minute, a
        // session paused just after a check is resumed after roughly three to four minutes.
        val toTerminate = pausedDebugSessionsTimestampsMap
                .filterValues({ timestamp ->
                    System.currentTimeMillis() - timestamp > TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)
                }).keys

        // filterValues built a new map, so removing entries from the shared map while iterating
        // these keys does not disturb the iteration.
        toTerminate.forEach { session ->
            pausedDebugSessionsTimestampsMap.remove(session)
            // doResume is not public, so it is reached by reflection on the session's debugger.
            InspectorDebugger::class.java.getDeclaredMethod("doResume").apply { isAccessible = true }.invoke(session.debugger)
        }
    }
}
