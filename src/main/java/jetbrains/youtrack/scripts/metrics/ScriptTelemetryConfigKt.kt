/*
 * Exposes the three telemetry beans as top-level properties that look up the bean by name on every
 * read and cast it to ScriptTelemetry.
 */
@file:JvmName("ScriptTelemetryConfigKt")

package jetbrains.youtrack.scripts.metrics

import jetbrains.youtrack.spring.runtime.ServiceLocator

val actionScriptTelemetry get() = ServiceLocator.getBean("actionScriptTelemetry") as ScriptTelemetry
val guardScriptTelemetry get() = ServiceLocator.getBean("guardScriptTelemetry") as ScriptTelemetry
val onScheduleFullScriptTelemetry get() = ServiceLocator.getBean("onScheduleFullScriptTelemetry") as ScriptTelemetry
