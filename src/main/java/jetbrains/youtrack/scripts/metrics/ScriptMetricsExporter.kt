/*
 * Periodically picks the slowest scripts from three telemetry sources and registers a JMX MBean
 * for each one through the DynamicMBeanRegister, which is looked up by bean name. Each run handles
 * rules, then guards, then on-schedule scripts. Each pipeline drops entries at or under a
 * configured total-duration threshold, sorts the rest slowest first and keeps at most a configured
 * count. Thresholds and the limit are read from configuration on every access, so changed values
 * take effect on the next run.
 */
package jetbrains.youtrack.scripts.metrics

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.jmx.DynamicMBeanRegister
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.stereotype.Component

/**
 * Component responsible for scheduling exporting of script metrics to JMX.
 *
 * Exports metrics for rules, rule guards and schedule rules and their execution duration.
 * Registers only those scripts for which the total duration of executions exceeds threshold values,
 * limited to the slowest ones.
 *
 * Every 15 minutes executes scheduling of the script metrics registration.
 */
@Component
@LocalScoped
class ScriptMetricsExporter : LocalCronScheduling() {
    /**
     * These are the property keys and their defaults. Rules and on-schedule scripts use the 10000
     * ms threshold, guards use the 3000 ms one, and each pipeline keeps up to 20 entries. A
     * non-numeric configured value makes toLong or toInt throw NumberFormatException during the
     * run.
     */
    companion object : KLogging() {
        private const val RULE_DURATION_THRESHOLD = "jetbrains.youtrack.script.metrics.exporter.ruleTotalDurationThresholdMs"
        private const val GUARD_DURATION_THRESHOLD = "jetbrains.youtrack.script.metrics.exporter.guardTotalDurationThresholdMs"
        private const val SCRIPTS_TO_EXPORT_LIMIT = "jetbrains.youtrack.script.metrics.exporter.scriptsToExportLimit"

        /**
         * Entries of this type are dropped from the rule and guard exports; the on-schedule export
         * applies no type filter.
         */
        private val ruleTypesToExclude = setOf("on-schedule")

        val ruleThreshold: Long
            get() = ConfigurationParameter.getParameter(RULE_DURATION_THRESHOLD, "10000").toLong()

        val guardThreshold: Long
            get() = ConfigurationParameter.getParameter(GUARD_DURATION_THRESHOLD, "3000").toLong()

        private val scriptsToExportLimit: Int
            get() = ConfigurationParameter.getParameter(SCRIPTS_TO_EXPORT_LIMIT, "20").toInt()

        const val WORKFLOW_RULE_TYPE = "Rule"
        const val WORKFLOW_RULE_GUARD_TYPE = "RuleGuard"
        const val ON_SCHEDULE_RULE_TYPE = "OnScheduleFull"
    }

    /**
     * This is a six-field cron expression with seconds, so it fires at second 0 of minutes 0, 15,
     * 30 and 45 of every hour.
     */
    override val cron: String get() {
        return "0 0/15 * * * ?" // every 15 minutes
    }

    override fun execute() {
        val exporter = ServiceLocator.getBean("dynamicMBeanRegister") as DynamicMBeanRegister

        exportRuleMetrics(exporter)
        exportGuardMetrics(exporter)
        exportOnScheduleMetrics(exporter)
    }

    /**
     * The comparison is strict: with the default threshold, totals of 15000, 12000 and 10000 ms
     * keep only the first two, which are registered slowest first. The threshold getter is re-read
     * for every element.
     */
    private fun exportRuleMetrics(register: DynamicMBeanRegister) {
        val telemetry = actionScriptTelemetry
        telemetry.scriptMetrics
            .asSequence()
            .filter { rule -> !ruleTypesToExclude.contains(rule.type) }
            .filter { rule -> rule.totalDuration > ruleThreshold }
            .sortedByDescending { rule -> rule.totalDuration }
            .take(scriptsToExportLimit)
            .forEach { rule -> register.registerBean(ScriptMetricsMBean(WORKFLOW_RULE_TYPE, rule.name, telemetry)) }
    }

    private fun exportGuardMetrics(register: DynamicMBeanRegister) {
        val telemetry = guardScriptTelemetry
        telemetry.scriptMetrics
            .asSequence()
            .filter { rule -> !ruleTypesToExclude.contains(rule.type) }
            .filter { guard -> guard.totalDuration > guardThreshold }
            .sortedByDescending { guard -> guard.totalDuration }
            .take(scriptsToExportLimit)
            .forEach { guard -> register.registerBean(ScriptMetricsMBean(WORKFLOW_RULE_GUARD_TYPE, guard.name, telemetry)) }
    }

    /**
     * Uses the rule threshold rather than the guard one, and keeps entries of every type.
     */
    private fun exportOnScheduleMetrics(register: DynamicMBeanRegister) {
        val telemetry = onScheduleFullScriptTelemetry
        telemetry.scriptMetrics
            .asSequence()
            .filter { rule -> rule.totalDuration > ruleThreshold }
            .sortedByDescending { rule -> rule.totalDuration }
            .take(scriptsToExportLimit)
            .forEach { rule -> register.registerBean(ScriptMetricsMBean(ON_SCHEDULE_RULE_TYPE, rule.name, telemetry)) }
    }
}
