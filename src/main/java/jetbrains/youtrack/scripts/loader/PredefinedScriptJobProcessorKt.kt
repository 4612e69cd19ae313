/*
 * Provides top-level getters for the predefined-script thread limit and the job processor bean,
 * each redoing its config or locator lookup on every read.
 */
@file:JvmName("PredefinedScriptJobProcessorKt")

package jetbrains.youtrack.scripts.loader

import java.util.Locale
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.spring.runtime.ServiceLocator

internal val maxPoolSize: IntParameter
    get() = IntParameter.fromConfig("jetbrains.youtrack.scripts.predefined.threads", 1)

val predefinedScriptJobProcessor: PredefinedScriptJobProcessor
    get() {
        // Bean name is the simple class name with a lowercase first letter
        val name = PredefinedScriptJobProcessor::class.java.simpleName
        // For example, PredefinedScriptJobProcessor becomes predefinedScriptJobProcessor, and
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as PredefinedScriptJobProcessor
    }
