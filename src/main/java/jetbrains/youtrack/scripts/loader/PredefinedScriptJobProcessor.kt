/*
 * Declares a local-scoped job processor that adds nothing to AbstractLocalJobProcessor beyond
 * passing it the Spring-injected predefined-script thread pool.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import org.springframework.stereotype.Component

@Component
@LocalScoped
class PredefinedScriptJobProcessor(threadPool: PredefinedScriptJobThreadPool) :
    AbstractLocalJobProcessor<LocalJob>(threadPool) {
}
