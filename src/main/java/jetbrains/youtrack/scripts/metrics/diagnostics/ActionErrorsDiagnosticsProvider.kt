/*
 * Reports errors for action scripts by passing the actionScriptTelemetry bean to the shared errors
 * report, adding only its display name and a priority of 110.
 */
package jetbrains.youtrack.scripts.metrics.diagnostics

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.metrics.ScriptTelemetry
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@LocalScoped
@Component
class ActionErrorsDiagnosticsProvider(
    @Autowired @Qualifier("actionScriptTelemetry") actionsTelemetry: ScriptTelemetry
) : ErrorsDiagnosticsProvider(actionsTelemetry) {
    override val name: String = "Script errors report (actions)"
    override val priority: Int = 110
}
