/*
 * Runs a block inside a Graal context, reusing one already bound to the caller or borrowing one
 * from the pool.
 */
package jetbrains.youtrack.scripts.internals

import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.persistent.optionalGraalContext
import jetbrains.youtrack.scripts.persistent.scriptWatchDogService
import mu.KLogger
import mu.KLogging

val logger: KLogger = object : KLogging() {}.logger

fun <T> runInContext(contextPool: GraalContextPool, r: () -> T): T {
    val existingContext = optionalGraalContext
    val context = existingContext ?: contextPool.getContext()
    // Only a borrowed context is watched and later unwatched and released, so nested calls leave
    // the outer call's context alone; release errors are logged rather than replacing the block's
    // result or exception.
    if (existingContext == null) {
        scriptWatchDogService.watch(context, contextPool)
    }
    try {
       return r()
    } finally {
        if (existingContext == null) {
            try {
                scriptWatchDogService.unwatch(context)
                contextPool.releaseContext(context)
            } catch (e: Exception) {
                logger.error(e) { "error releasing context" }
            }
        }
    }
}
