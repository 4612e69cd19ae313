package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.issue.XdProject

/**
 * Referring context that can take settings from a current project
 */
interface ProjectAwarePluginContext {
    /**
     * Project whose settings the context takes.
     */
    val project: XdProject
}
