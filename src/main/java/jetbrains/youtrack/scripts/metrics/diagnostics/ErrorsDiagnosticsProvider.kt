/*
 * Builds a report of scripts with at least one error, ranked by error count and capped at 15. Each
 * script is followed by its last error messages as nested lines.
 */
package jetbrains.youtrack.scripts.metrics.diagnostics

import jetbrains.youtrack.scripts.metrics.ScriptTelemetry

abstract class ErrorsDiagnosticsProvider(
    private val telemetry: ScriptTelemetry
) : ScriptDiagnosticsProvider {
    private val reportLimit = 15

    override fun printDiagnostics(): List<String> {
        val failedScripts = telemetry
            .scriptMetrics
            .filter { it.errors > 0 }
            .sortedByDescending { it.errors }
            .take(reportLimit)
            .map { script -> "- $script:\n${script.lastErrorMessages.joinToString("\n") { msg -> "- - $msg" }}" }
        // With no failures the report is empty, so no heading is printed.
        if (failedScripts.isEmpty()) return emptyList()
        return buildList {
            add("Top failed scripts sorted by failures count (desc)")
            addAll(failedScripts)
        }
    }
}
