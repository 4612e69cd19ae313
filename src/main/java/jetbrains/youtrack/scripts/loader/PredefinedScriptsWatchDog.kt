/*
 * When srcRoot is set, application start schedules a Quartz cron job that runs every ten seconds.
 * Each run calls loadUpdates on every injected PredefinedScriptPackagesLoader through
 * PredefinedScriptsWatchDogJob. The banner text shows the same srcRoot, and there is no banner
 * when it is null or empty.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.config.SystemEventsBannerProvider
import jetbrains.youtrack.scheduling.QuartzDelegatingJob
import jetbrains.youtrack.scheduling.quartzScheduler
import org.quartz.builders.CronTriggerBuilder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedScriptsWatchDog")
class PredefinedScriptsWatchDog : AppLifecycleListener, SystemEventsBannerProvider {
    companion object {
        private const val QUARTZ_GROUP_NAME = "development"
        private const val JOB_AND_TRIGGER_NAME = "predefinedScriptsWatchDog"
        private const val EVERY_TEN_SECONDS = "0/10 * * * * ?"
    }

    @Autowired
    lateinit var predefinedScriptPackagesLoaders: List<PredefinedScriptPackagesLoader>

    override fun start() {
        // Without a source root nothing is scheduled, so the watchdog stays inactive.
        if (srcRoot.isNullOrEmpty()) return

        // The seconds field 0/10 fires at seconds 0, 10, 20, 30, 40 and 50 of every minute.
        val trigger = CronTriggerBuilder.cronTriggerBuilder(EVERY_TEN_SECONDS)
            .withIdentity(QUARTZ_GROUP_NAME + JOB_AND_TRIGGER_NAME)
            .build()
        // The prototype keeps a reference to this service, so each job instance reaches the
        // injected loader list.
        val jobPrototype = PredefinedScriptsWatchDogJob(this)

        val job = QuartzDelegatingJob.withLocalJobProcessor(predefinedScriptJobProcessor, (jobPrototype))
            .withIdentity(QUARTZ_GROUP_NAME + JOB_AND_TRIGGER_NAME)
            .build()
        quartzScheduler.scheduleJob(job, trigger)
    }

    override fun renderBanner(): String? = srcRoot
        .takeIf { !it.isNullOrEmpty() }
        ?.let { "ctx.js and predefined script packages will be loaded from $it if updated there" }
}
