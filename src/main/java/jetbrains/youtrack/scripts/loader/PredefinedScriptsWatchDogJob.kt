/*
 * A scheduled job that asks each loader held by its watchdog to load updates. createNew returns a
 * fresh instance bound to the same watchdog.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.scheduling.JobPrototype

class PredefinedScriptsWatchDogJob(private val watchDog: PredefinedScriptsWatchDog) : JobPrototype<PredefinedScriptsWatchDogJob>, LocalJob() {
    override fun createNew(): PredefinedScriptsWatchDogJob = PredefinedScriptsWatchDogJob(watchDog)

    override fun execute() {
        watchDog.predefinedScriptPackagesLoaders.forEach { it.loadUpdates() }
    }
}
