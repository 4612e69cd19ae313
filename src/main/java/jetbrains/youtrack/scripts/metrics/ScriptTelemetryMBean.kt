/*
 * Publishes action and guard script telemetry over JMX as CSV text. Both operations delegate to
 * one helper that sorts a telemetry's metrics by total duration, highest first, and puts the
 * ScriptMetrics CSV header first.
 */
package jetbrains.youtrack.scripts.metrics

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.jmx.ManagedResourceType
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

@LocalScoped
@ManagedResource
@ManagedResourceType("Workflow")
@Component("ScriptsTelemetry")
class ScriptTelemetryMBean(
    @Autowired @Qualifier("actionScriptTelemetry") private val actionsTelemetry: ScriptTelemetry,
    @Autowired @Qualifier("guardScriptTelemetry") private val guardsTelemetry: ScriptTelemetry,
) {
    @ManagedOperation(description = "Print top action script metrics sorted by total execution time descending")
    fun getTopActionMetricsInCsv(limit: Int = 100): String {
        return printTopMetricsByTotalDurationInCsv(actionsTelemetry, limit)
    }

    @ManagedOperation(description = "Print top guard script metrics sorted by total execution time descending")
    fun getTopGuardMetricsInCsv(limit: Int = 100): String {
        return printTopMetricsByTotalDurationInCsv(guardsTelemetry, limit)
    }

    /**
     * take binds to the metric chain before the plus, so the header is never counted against the
     * limit: 250 scripts with limit 100 give 101 lines. A negative limit makes take throw
     * IllegalArgumentException.
     */
    private fun printTopMetricsByTotalDurationInCsv(telemetry: ScriptTelemetry, limit: Int): String {
        return (listOf(ScriptMetrics.csvHeader) + telemetry
            .scriptMetrics
            .sortedByDescending { it.totalDuration }
            .map { it.toCsvString() }
            .take(limit)
            ).joinToString("\n")
    }
}
