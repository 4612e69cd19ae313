/*
 * Keeps a bounded in-memory queue of log events that carry a script_name context value, and
 * returns them filtered by script. Events arrive through append from the Log4j appender, and
 * readers call getEvents alongside writers without extra locking. Each kept event takes the next
 * number from a shared counter as its ordinal.
 */
package jetbrains.youtrack.scripts.log

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.app.ScriptFullName
import org.apache.logging.log4j.core.LogEvent
import org.springframework.stereotype.Service

@Service("scriptLogCache")
@LocalScoped
class RollingQueueScriptLogCachingAppender() {

    private var maxCacheSize = 1024

    private val queue = ConcurrentLinkedQueue<ScriptLoggingEvent>()

    private val rollingOrdinal = AtomicInteger(0)

    fun getEvents(scriptFullName: ScriptFullName, from: Long?) =
        queue.filter { it.scriptId == scriptFullName.toString() && (from == null || it.timestamp >= from) }

    fun getEvents(scripts: List<ScriptFullName>) =
        scripts.map { it.toString() }.toSet().let { ids -> queue.filter { it.scriptId in ids }.asSequence() }

    fun append(event: LogEvent) {
        val scriptName = event.contextData.getValue("script_name") as String?

        if (scriptName != null) {
            // Oldest entries are removed first. With 1030 queued and a cap of 1024, six are
            // removed before the add. Below the cap the range is empty, so after the add the queue
            // holds at most maxCacheSize plus one.
            for (i in queue.size - maxCacheSize downTo 1)
                queue.remove()

            queue.add(ScriptLoggingEvent(scriptName, event, rollingOrdinal.incrementAndGet()))
        }
    }

    fun stop() {
        queue.clear()
    }
}
