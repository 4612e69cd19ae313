// Stand-in for the host server's periodic tasks (jetbrains.youtrack.scheduling): a LocalScheduling bean is put on the
// Quartz scheduler when the Spring context starts (if shouldSchedule()) and taken off when it stops; at each firing of
// its trigger it runs execute() in a transaction of the entity store (if shouldExecute()). LocalCronScheduling fires
// by a cron expression.
package jetbrains.youtrack.scheduling

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import mu.KLogging
import org.quartz.builders.CronTriggerBuilder
import org.quartz.builders.JobBuilder
import org.quartz.core.JobExecutionContext
import org.quartz.jobs.Job
import org.quartz.jobs.JobDataMap
import org.quartz.triggers.OperableTrigger
import org.quartz.triggers.SimpleTrigger
import org.quartz.triggers.SimpleTriggerImpl
import org.springframework.context.SmartLifecycle

abstract class AbstractScheduling {
    companion object : KLogging()
}

abstract class LocalScheduling : AbstractScheduling(), SmartLifecycle {
    @Volatile
    private var scheduled = false

    private val jobName: String get() = "localScheduling-" + javaClass.name

    abstract fun createTrigger(): OperableTrigger

    abstract fun execute()

    open fun shouldSchedule(): Boolean = true

    open fun shouldExecute(): Boolean = true

    override fun start() {
        if (scheduled || !shouldSchedule()) return
        val job = JobBuilder.newJobBuilder(LocalSchedulingJob::class.java)
            .withIdentity(jobName)
            .usingJobData(JobDataMap().apply { put(LocalSchedulingJob.SCHEDULING, this@LocalScheduling) })
            .isConcurrencyAllowed(false)
            .build()
        val trigger = createTrigger()
        trigger.name = jobName
        // a periodic task fires until it is taken off: an interval trigger without a repeat count repeats forever
        if (trigger is SimpleTriggerImpl && trigger.repeatCount == 0 && trigger.repeatInterval > 0) {
            trigger.repeatCount = SimpleTrigger.REPEAT_INDEFINITELY
        }
        val firstRun = quartzScheduler.scheduleJob(job, trigger)
        logger.info { "Scheduled ${javaClass.simpleName}, first run at $firstRun" }
        scheduled = true
    }

    override fun stop() {
        if (!scheduled) return
        quartzScheduler.deleteJob(jobName)
        scheduled = false
    }

    override fun isRunning(): Boolean = scheduled

    internal fun fire() {
        try {
            if (shouldExecute()) {
                TransientEntityStoreImpl.instance.transactional { execute() }
            }
        } catch (t: Throwable) {
            logger.error(t) { "Scheduled task ${javaClass.name} failed" }
        }
    }
}

abstract class LocalCronScheduling : LocalScheduling() {
    /** The cron expression (Quartz syntax, with seconds) of the firings. */
    abstract val cron: String

    override fun createTrigger(): OperableTrigger = CronTriggerBuilder.cronTriggerBuilder(cron).build()
}

/** The Quartz job that fires a LocalScheduling bean. */
class LocalSchedulingJob : Job {
    override fun execute(context: JobExecutionContext) {
        (context.mergedJobDataMap[SCHEDULING] as LocalScheduling).fire()
    }

    companion object {
        const val SCHEDULING = "scheduling"
    }
}
