/*
 * Registers a job thread pool named predefined-script and given the configured maxPoolSize.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.job.AbstractJobThreadPool
import org.springframework.stereotype.Component

@Component
class PredefinedScriptJobThreadPool : AbstractJobThreadPool("predefined-script", maxPoolSize)
