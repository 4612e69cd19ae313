/*
 * Builds a text report of guard script executions from the injected ScriptTelemetry, sorting
 * scripts so the largest total duration comes first and capping the list with a configurable
 * limit. The header line always comes first, and one line follows for each reported script.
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
class GuardMetricsDiagnosticsProvider(
        @Qualifier("guardScriptTelemetry")
        @Autowired
        private val guardsTelemetry: ScriptTelemetry
) : ScriptDiagnosticsProvider {

    /**
     * Read anew on each access, so a changed parameter applies to the next report; it defaults to
     * 30, and a non-numeric value makes toInt throw.
     */
    private val guardsReportLimit: Int get() = ConfigurationParameter.getParameter("jetbrains.youtrack.script.metrics.reportLimit.guards", "30").toInt()

    override val name: String = "Script executions report (guards) since ${guardsTelemetry.createdAt}"

    override val priority: Int = 200

    override fun printDiagnostics(): List<String> {
        val total = guardsTelemetry.scriptMetrics.size
        // With 45 tracked scripts and the default limit, the header reads "Top 30 of 45"; with 10
        // scripts it reads "Top 10 of 10".
        val limit = min(guardsReportLimit, total)
        return buildList {
            add("Top $limit of $total GUARD scripts sorted by total duration (desc)")
            guardsTelemetry.scriptMetrics.sortedByDescending { it.totalDuration }
                    .take(limit)
                    .map { "- $it" }
                    .forEach { add(it) }
        }
    }
}
