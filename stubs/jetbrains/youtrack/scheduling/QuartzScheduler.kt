// Stand-in for the host server's scheduler (jetbrains.youtrack.scheduling.quartzScheduler): a Sundial (Quartz) scheduler
// with its own worker threads, created and started on first use.
package jetbrains.youtrack.scheduling

import org.quartz.core.Scheduler
import org.quartz.core.SchedulerFactory

val quartzScheduler: Scheduler by lazy {
    SchedulerFactory().getScheduler(4).also { scheduler ->
        scheduler.start()
        Runtime.getRuntime().addShutdownHook(Thread { scheduler.shutdown() })
    }
}
