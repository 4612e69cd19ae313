// Stand-in for the host server's batch helper for refactorings (jetbrains.youtrack.refactoring.processInBatches): runs
// [action] on each element, flushing the current session after every batch and logging the progress with [progressMessage]
// (a format with one %d for the number of processed elements).
package jetbrains.youtrack.refactoring

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

fun <T> Iterable<T>.processInBatches(progressMessage: String, batchSize: Int = 100, action: (T) -> Unit) {
    var processed = 0
    forEach { element ->
        action(element)
        processed++
        if (processed % batchSize == 0) {
            TransientEntityStoreImpl.instance.threadSession?.flush()
            RefactoringUtil.logger.info { progressMessage.format(processed) }
        }
    }
    TransientEntityStoreImpl.instance.threadSession?.flush()
    RefactoringUtil.logger.info { progressMessage.format(processed) }
}
