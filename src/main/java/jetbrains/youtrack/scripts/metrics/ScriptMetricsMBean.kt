/*
 * Exposes per-script execution metrics over JMX. Each getter looks the script up in the supplied
 * telemetry at call time, so each read reflects the telemetry as it is then, and it returns null
 * when the telemetry has no entry for that script. The bean is identified by its name, the fixed
 * type Workflow and a script property taken from the full name's string form.
 */
package jetbrains.youtrack.scripts.metrics

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.jmx.DynamicMBean
import org.springframework.jmx.export.annotation.ManagedMetric
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.jmx.support.MetricType

/**
 * MBean for exporting total and last execution script metrics.
 */
@ManagedResource
@LocalScoped
class ScriptMetricsMBean(override val name: String, private val scriptFullName: ScriptFullName,
                         private val scriptTelemetry: ScriptTelemetry) : DynamicMBean {
    override val type: String = "Workflow"

    override val properties: Map<String, String> = mapOf("script" to scriptFullName.toString())

    @ManagedMetric(
        description = "Total count of rule executions",
        metricType = MetricType.COUNTER)
    /**
     * executionCount is widened to Long so that it can be reported as a counter.
     */
    fun getTotalCount(): Long? {
        val metrics = scriptTelemetry.get(scriptFullName)
        return metrics?.executionCount?.toLong()
    }

    @ManagedMetric(
        description = "Failed count of rule executions",
        metricType = MetricType.COUNTER)
    fun getFailedCount(): Int? {
        val metrics = scriptTelemetry.get(scriptFullName)
        return metrics?.errors
    }

    @ManagedMetric(
        description = "Duration of the last rule execution in ms",
        metricType = MetricType.GAUGE)
    /**
     * This is a gauge because it tracks only the latest execution rather than accumulating.
     */
    fun getLastDuration(): Long? {
        val metrics = scriptTelemetry.get(scriptFullName)
        return metrics?.lastDuration
    }

    @ManagedMetric(
        description = "Total duration of all rule executions in ms",
        metricType = MetricType.COUNTER)
    fun getTotalDuration(): Long? {
        val metrics = scriptTelemetry.get(scriptFullName)
        return metrics?.totalDuration
    }
}
