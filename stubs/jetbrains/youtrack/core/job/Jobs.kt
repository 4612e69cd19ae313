// Stand-in for the host server's local jobs (jetbrains.youtrack.core.job): jobs run on this server by a processor
// in the threads of its pool.
package jetbrains.youtrack.core.job

import jetbrains.youtrack.core.configuration.IntParameter
import mu.KLogging
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** A job that runs on this server only. */
abstract class LocalJob {
    abstract fun execute()
}

/** A pool of at most [maxPoolSize] threads named after [name]. */
open class AbstractJobThreadPool(val name: String, maxPoolSize: IntParameter) {
    private val threadCount = AtomicInteger()

    val executor: ExecutorService = Executors.newFixedThreadPool(maxPoolSize.value.coerceAtLeast(1), ThreadFactory { runnable ->
        Thread(runnable, "$name-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    })

    fun shutdown() = executor.shutdown()
}

/** Runs the jobs given to it in the threads of [threadPool]; a failing job is logged. */
open class AbstractLocalJobProcessor<T : LocalJob>(val threadPool: AbstractJobThreadPool) {
    companion object : KLogging()

    fun queue(job: T): Future<*> = threadPool.executor.submit {
        try {
            job.execute()
        } catch (t: Throwable) {
            logger.error(t) { "Job ${job.javaClass.simpleName} failed" }
        }
    }
}
