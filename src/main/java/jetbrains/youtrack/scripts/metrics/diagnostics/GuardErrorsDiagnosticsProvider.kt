/*
 * Reports errors for guard scripts by passing the guardScriptTelemetry bean to the shared errors
 * report, adding only its display name and a priority of 210.
 */
package jetbrains.youtrack.scripts.metrics.diagnostics

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.metrics.ScriptTelemetry
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@LocalScoped
@Component
class GuardErrorsDiagnosticsProvider(
    @Autowired @Qualifier("guardScriptTelemetry") guardsTelemetry: ScriptTelemetry
) : ErrorsDiagnosticsProvider(guardsTelemetry) {
    override val name: String = "Script errors report (guards)"
    override val priority: Int = 210
}
