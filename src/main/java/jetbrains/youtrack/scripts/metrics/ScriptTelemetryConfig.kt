/*
 * Declares three independent ScriptTelemetry beans, one each for action, guard and on-schedule
 * scripts, all built on the same SystemTimeService. Each is a separate instance, so their metric
 * maps and createdAt timestamps stay apart. The bean names are what qualifiers and name lookups
 * refer to.
 */
package jetbrains.youtrack.scripts.metrics

import jetbrains.youtrack.api.time.SystemTimeService
import jetbrains.youtrack.core.annotations.LocalScoped
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ScriptTelemetryConfig {
    @Bean(name = ["actionScriptTelemetry"])
    @LocalScoped
    open fun actionScriptTelemetry(systemTimeService: SystemTimeService): ScriptTelemetry {
        return ScriptTelemetry(systemTimeService)
    }

    @Bean(name = ["guardScriptTelemetry"])
    @LocalScoped
    open fun guardScriptTelemetry(systemTimeService: SystemTimeService): ScriptTelemetry {
        return ScriptTelemetry(systemTimeService)
    }

    @Bean(name = ["onScheduleFullScriptTelemetry"])
    @LocalScoped
    open fun onScheduleFullScriptTelemetry(systemTimeService: SystemTimeService): ScriptTelemetry {
        return ScriptTelemetry(systemTimeService)
    }
}
