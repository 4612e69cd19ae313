/*
 * Keeps running execution statistics for one script: how many times it ran, its durations, when it
 * last started, its error counts and its most recent error messages. record updates the timing
 * fields under a write lock. recordError first calls record and then, in a separate write-locked
 * step, classifies the exception. toString and toCsvString read the fields under the read lock.
 * csvHeader and toCsvString both walk csvFields, so the column names and the values come out in
 * the same order.
 */
package jetbrains.youtrack.scripts.metrics

import java.time.Instant
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write

import jetbrains.youtrack.api.workflow.exceptions.WorkflowException
import jetbrains.youtrack.core.app.ScriptFullName

import kotlin.reflect.KProperty1

import mu.KLogging

import org.apache.commons.lang3.StringUtils
import org.graalvm.polyglot.PolyglotException

class ScriptMetrics(val name: ScriptFullName, var type: String) {
    private val lock = ReentrantReadWriteLock()

    var executionCount = 0L
        private set
    var avgDuration = 0L
        private set
    var maxDuration = 0L
        private set
    var lastDuration = 0L
        private set
    var totalDuration = 0L
        private set
    var lastExecutionAt: Instant = Instant.now()
        private set
    var errors: Int = 0
        private set
    var timeoutErrors: Int = 0
        private set
    /**
     * Holds the newest message first, and recordError caps it at ERROR_MESSAGES_TO_KEEP entries.
     */
    val lastErrorMessages: LinkedList<String> = LinkedList()

    companion object : KLogging() {
        const val ERROR_MESSAGES_TO_KEEP: Int = 3

        private val csvFields: List<KProperty1<ScriptMetrics, Any>> = listOf(
            ScriptMetrics::name, ScriptMetrics::type, ScriptMetrics::executionCount, ScriptMetrics::maxDuration,
            ScriptMetrics::totalDuration, ScriptMetrics::avgDuration, ScriptMetrics::lastDuration,
            ScriptMetrics::lastExecutionAt, ScriptMetrics::errors, ScriptMetrics::timeoutErrors
        )

        // Each property name is split at its camel-case boundaries and upper-cased, so
        // executionCount becomes EXECUTION_COUNT, and the columns are joined with ", ".
        val csvHeader = csvFields.joinToString { StringUtils.splitByCharacterTypeCamelCase(it.name).joinToString(separator = "_") { part -> part.uppercase() } }
    }

    internal fun record(duration: Long, started: Long) {
        lock.write {
            executionCount += 1
            maxDuration = maxOf(maxDuration, duration)
            // Running mean in integer arithmetic: with an average of 10 over 2 runs and a new
            // duration of 13, (10*2+13)/3 gives 11, dropping the fraction.
            avgDuration = (avgDuration * (executionCount - 1) + duration) / executionCount
            lastDuration = duration
            totalDuration += duration
            // Stores the start time of the run, given in epoch milliseconds, not its end.
            lastExecutionAt = Instant.ofEpochMilli(started)
        }
    }

    internal fun recordError(e: Exception, duration: Long, started: Long) {
        // A failed run still counts as an execution with its duration. The error update takes the
        // lock separately, so a reader can see the new timing before the error counts.
        record(duration, started)
        lock.write {
            // workflow exceptions are not counted as errors
            if (!isWorkflowException(e)) {
                // check timeout error
                if (e is PolyglotException) {
                    // A cancelled context counts as a timeout and also as an ordinary error,
                    // because errors is incremented below either way.
                    if (e.message?.contains("Context execution was cancelled.") == true) {
                        timeoutErrors += 1
                    }
                }
                errors += 1

                try {
                    // An empty stack trace makes first() throw. The catch below logs it, and
                    // errors has already been incremented by then.
                    lastErrorMessages.addFirst("${e.message} at ${e.stackTrace.first()} (${Instant.ofEpochMilli(started)})")
                    while (lastErrorMessages.size > ERROR_MESSAGES_TO_KEEP) {
                        lastErrorMessages.removeLast()
                    }
                } catch (recordingEx: Exception) {
                    logger.error(recordingEx) { "Unable to record error for to metrics for '$name'" }
                }
            }
        }
    }

    override fun toString(): String {
        lock.readLock().withLock {
            return "$name ($type): count: $executionCount" +
                    ", max: ${maxDuration}ms" +
                    ", total: ${totalDuration}ms" +
                    ", avg: ${avgDuration}ms" +
                    ", last: ${lastDuration}ms" +
                    ", lastAt: $lastExecutionAt" +
                    ", errors: $errors" +
                    ", timoutErrors: $timeoutErrors"
        }
    }

    fun toCsvString(): String {
        lock.readLock().withLock {
            return csvFields.joinToString { it.get(this).toString() }
        }
    }

    private fun isWorkflowException(e: Exception): Boolean {
        return if (e !is PolyglotException) {
            false;
        } else {
            // Only a host exception that wraps a WorkflowException is excluded. Any other
            // exception, whether polyglot or not, is counted as an error.
            e.isHostException && e.asHostException() is WorkflowException
        }
    }
}
