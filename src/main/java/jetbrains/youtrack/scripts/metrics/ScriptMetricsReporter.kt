/*
 * Periodically asks each injected diagnostics provider for its messages and writes them to the
 * workflow logger. Scheduling happens only when the cron parameter is set to a non-empty value,
 * and that value then sets the timing.
 */
package jetbrains.youtrack.scripts.metrics

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.scripts.metrics.diagnostics.ScriptDiagnosticsProvider
import mu.KLogger
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * The component collects diagnostic messages from every ScriptDiagnosticsProvider
 * and prints it to the log output.
 */
@Component
@LocalScoped
class ScriptMetricsReporter(
        @Autowired private val diagnosticProviders: List<ScriptDiagnosticsProvider>
) : LocalCronScheduling() {
    private val logger: KLogger = KLogging().logger("jetbrains.youtrack.workflow")

    override fun shouldSchedule(): Boolean {
        return !ConfigurationParameter.getParameter("jetbrains.youtrack.script.metrics.cron").isNullOrEmpty()
    }

    override val cron: String get() {
        return ConfigurationParameter.getParameter("jetbrains.youtrack.script.metrics.cron", "5 0 11 * * ?")
    }

    override fun execute() {
        // Providers run in ascending priority order; sortedBy is stable, so providers with equal
        // priorities keep their injection order.
        diagnosticProviders
            .sortedBy { provider -> provider.priority }
            .forEach { provider -> printDiagnosticsMessages(provider) }
    }

    private fun printDiagnosticsMessages(diagnosticsProvider: ScriptDiagnosticsProvider) {
        val diagnostics = diagnosticsProvider.printDiagnostics()
        // A provider with nothing to report produces no log entry; otherwise all of its lines go
        // into one info entry headed by the provider name.
        if (diagnostics.isNotEmpty()) {
            logger.info("[SCRIPT DIAGNOSTICS] ${diagnosticsProvider.name}:\n${diagnostics.joinToString("\n")}")
        }
    }
}
