// Stand-in for the host server's job plumbing (jetbrains.youtrack.scheduling): a JobPrototype makes a fresh job for each
// firing; QuartzDelegatingJob is the Quartz job that, at each firing, makes a job from the prototype and gives it to the
// local job processor, which runs it in its thread pool.
package jetbrains.youtrack.scheduling

import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import org.quartz.builders.JobBuilder
import org.quartz.core.JobExecutionContext
import org.quartz.jobs.Job
import org.quartz.jobs.JobDataMap

interface JobPrototype<T> {
    fun createNew(): T

    fun execute()
}

class QuartzDelegatingJob : Job {
    override fun execute(context: JobExecutionContext) {
        @Suppress("UNCHECKED_CAST")
        val processor = context.mergedJobDataMap[PROCESSOR] as AbstractLocalJobProcessor<LocalJob>
        val prototype = context.mergedJobDataMap[PROTOTYPE] as JobPrototype<*>
        processor.queue(prototype.createNew() as LocalJob)
    }

    companion object {
        private const val PROTOTYPE = "prototype"
        private const val PROCESSOR = "processor"

        /** A job builder for a job that gives [processor] a new job made by [prototype] at each firing. */
        fun withLocalJobProcessor(processor: AbstractLocalJobProcessor<out LocalJob>, prototype: JobPrototype<out LocalJob>): JobBuilder =
            JobBuilder.newJobBuilder(QuartzDelegatingJob::class.java)
                .isConcurrencyAllowed(false)
                .usingJobData(JobDataMap().apply {
                    put(PROCESSOR, processor)
                    put(PROTOTYPE, prototype)
                })
    }
}
