/*
 * Enforces a time limit on GraalVM polyglot contexts. Watch records a deadline for a context, and
 * unwatch removes it. A single thread is started after construction and interrupted before
 * destruction. Every timeoutMillis it scans the shared concurrent map and force-closes each
 * overdue context. It then tells that context's pool the context is invalid and drops it from the
 * map.
 */
package jetbrains.youtrack.scripts.persistent

import java.util.concurrent.ConcurrentHashMap
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.graalvm.polyglot.Context
import org.springframework.stereotype.Service

@Service
class ScriptWatchDogService {
    /**
     * Maps each watched context to its absolute deadline in epoch milliseconds and to its owning
     * pool. The map is concurrent so that watch and unwatch can run while the watchdog iterates.
     */
    private val contexts = ConcurrentHashMap<Context, Pair<Long, GraalContextPool>>()
    /**
     * Created with the instance; a Thread can be started only once, so start must not run twice.
     */
    private val watchDogThread = Thread(null, ::interruptComputationsIfNeeded, "script-watch-dog")
    /**
     * This is the pause between scans, so a context may outlive its deadline by about this long.
     * For example, with the 500 ms default and a 2000 ms script timeout, the close happens between
     * 2000 and roughly 2500 ms.
     */
    var timeoutMillis = DEFAULT_TIMEOUT

    // Periodically force-closes contexts whose deadline has passed
    fun interruptComputationsIfNeeded() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // Overdue entries are collected first and closed afterwards, so nothing is
                    // removed from the map while it is being iterated.
                    val toBeTerminated = HashSet<Pair<Context, GraalContextPool>>()
                    contexts.entries.forEach {
                        val (context, pair) = it
                        val (time, pool) = pair
                        // A deadline equal to the current time already counts as expired.
                        if (System.currentTimeMillis() >= time) {
                            toBeTerminated.add(context to pool)
                        }
                    }
                    toBeTerminated.forEach {
                        val (context, pool) = it
                        try {
                            // The close cancels even a running execution. The entry is removed
                            // only if the close and the pool notification both succeed, so a
                            // failed entry is retried on the next scan.
                            context.close(true)
                            pool.onContextInvalidation(context)
                            contexts.remove(context)
                        } catch (e: Exception) {
                            logger.error("can't interrupt context $it", e)
                        }
                    }
                } catch (e: Exception) {
                    logger.warn("can't process all contexts", e)
                }
                Thread.sleep(timeoutMillis)
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that sleep cleared, then lets the thread end; this is
            // how stop terminates the loop.
            Thread.currentThread().interrupt()
        }
    }


    fun watch(context: Context, pool: GraalContextPool) {
        // Overwrites any earlier deadline for the same context. For example, watching at 10000 ms
        // with a 3000 ms timeout sets the deadline to 13000 ms.
        contexts[context] = (System.currentTimeMillis() + pool.scriptingContextFactory.getTimeout() to pool)
    }

    fun unwatch(context: Context) {
        // Without this call, a finished context is still force-closed once its deadline passes.
        contexts.remove(context)
    }

    @PostConstruct
    fun start() {
        watchDogThread.start()
    }

    @PreDestroy
    fun stop() {
        watchDogThread.interrupt()
    }

    fun debugInfo(): String {
        return with(StringBuilder()) {
            appendLine()
            contexts.entries.forEach {
                // The remaining time is negative for contexts already past their deadline but not
                // yet closed.
                append(it.key).append(" - ").append("will expire in ${(it.value.first - System.currentTimeMillis())}ms").appendLine()
            }
            toString()
        }
    }

    companion object : KLogging() {
        const val DEFAULT_TIMEOUT = 500L
    }
}

/**
 * Looks up the bean by the class's simple name with the first letter lowercased, giving
 * scriptWatchDogService, which is Spring's default name for this service.
 */
val scriptWatchDogService: ScriptWatchDogService
    get() = ScriptWatchDogService::class.java.simpleName.let {
        ServiceLocator.getBean(it.take(1).lowercase() + it.drop(1)) as ScriptWatchDogService
    }
