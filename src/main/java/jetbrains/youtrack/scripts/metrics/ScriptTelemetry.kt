/*
 * Collects per-script execution metrics in a concurrent map keyed by script full name, creating a
 * ScriptMetrics entry the first time a name is seen. The context-based track times the supplied
 * block with the time service. It records failures itself and passes successes to the name-based
 * track, and readers get the live map values.
 */
package jetbrains.youtrack.scripts.metrics

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import jetbrains.youtrack.api.time.SystemTimeService
import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext

class ScriptTelemetry(private val timeService: SystemTimeService) {
    private val scriptNameToMetricsMap = ConcurrentHashMap<ScriptFullName, ScriptMetrics>()
    val createdAt: Instant = Instant.now()

    val scriptMetrics: Collection<ScriptMetrics>
        get() = scriptNameToMetricsMap.values

    fun <T> track(context: AbstractObjectAwareContext, execute: () -> T): T {
        val name = context.mainScript.fullName
        val type = context.pluggableObject.shortTypeName

        val start = timeService.getNow()
        val result = try {
            execute()
        } catch (e: Exception) {
            // Only Exception subclasses are recorded here, and they are rethrown unchanged. On
            // this path the entry's type is not refreshed.
            val totalDuration = timeService.getNow() - start
            scriptNameToMetricsMap
                    .getOrPut(name) { ScriptMetrics(name, type) }
                    .recordError(e, totalDuration, start)
            throw e
        }
        val totalDuration = timeService.getNow() - start
        track(name, type, totalDuration, start)
        return result
    }

    fun track(name: ScriptFullName, type: String, durationMs: Long, start: Long) {
        scriptNameToMetricsMap
        .getOrPut(name) { ScriptMetrics(name, type) }
        .also {
            // The type is overwritten on every call, so for an existing name the latest caller's
            // type wins.
            it.type = type
            it.record(durationMs, start)
        }
    }

    operator fun get(name: ScriptFullName) =  scriptNameToMetricsMap[name]
}
