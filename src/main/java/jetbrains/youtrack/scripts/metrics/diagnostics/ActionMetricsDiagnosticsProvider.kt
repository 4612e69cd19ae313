/*
 * Lists the action scripts with the highest total duration, reading the action telemetry bean and
 * a row limit taken from configuration.
 */
package jetbrains.youtrack.scripts.metrics.diagnostics

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.metrics.ScriptTelemetry
import kotlin.math.min
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@LocalScoped
@Component
class ActionMetricsDiagnosticsProvider(
    @Autowired @Qualifier("actionScriptTelemetry") private val actionsTelemetry: ScriptTelemetry
) : ScriptDiagnosticsProvider {
    /**
     * The createdAt timestamp is written into the name once, when this provider is built.
     */
    override val name: String = "Script executions report (actions) since ${actionsTelemetry.createdAt}"
    override val priority: Int = 100

    private fun getActionsReportLimit() =
            ConfigurationParameter.getParameter("jetbrains.youtrack.script.metrics.reportLimit.actions", "30").toInt()

    override fun printDiagnostics(): List<String> {
        val totalMetricsCount = actionsTelemetry.scriptMetrics.size
        // Capping at the metric count keeps the heading accurate: with 12 scripts and limit 30 it
        // reads "Top 12 of 12".
        val metricsLimit = min(getActionsReportLimit(), totalMetricsCount)
        return buildList {
            add("Top $metricsLimit of $totalMetricsCount ACTION scripts sorted by total duration (desc) since ${actionsTelemetry.createdAt}")
            addAll(
                actionsTelemetry.scriptMetrics
                    .sortedByDescending { it.totalDuration }
                    .take(metricsLimit)
                    .map { "- $it" }
            )
        }
    }
}
