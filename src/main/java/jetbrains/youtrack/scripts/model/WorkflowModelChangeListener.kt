/*
 * Reacts to changes of XdPlugin entities. While the application is inside its lifecycle, renaming
 * or removing a plugin loads each of its entries into the current transaction before constraints
 * run. After an update, a model change on an MPS package turns auto-update off, a rename reports
 * each entry as modified or renamed, and a widget change reassigns tags.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.service.appTagService

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Service

@Service
class WorkflowModelChangeListener : BaseWorkflowEntityListener<XdPlugin>(XdPlugin) {

    /**
     * True only for states from APP_LIFECYCLE_START through APP_LIFECYCLE_STOP, both ends
     * included.
     */
    override fun isCorrectStage(): Boolean {
        val appStarting = ApplicationState.APP_LIFECYCLE_START
        val appStopping = ApplicationState.APP_LIFECYCLE_STOP
        val applicationState = applicationStateHolder.get()
        return (applicationState >= appStarting && applicationState <= appStopping)
    }

    /**
     * Only a name change triggers loading; other field edits pass through untouched here.
     */
    override fun updatedSyncBeforeConstraints(old: XdPlugin, current: XdPlugin) {
        if (isCorrectStage() && current.hasChanges(XdPlugin::name)) {
            current.entries.asSequence().forEach {
                loadedPluggableObjectsLocal.loadedPluggableObjects
                        .loadObjectAndAssociateWithTransaction(it)
            }
        }
    }

    /**
     * Entries are still read from the removed plugin, so this must run in the synchronous phase.
     */
    override fun removedSyncBeforeConstraints(removed: XdPlugin) {
        if (isCorrectStage()) {
            removed.entries.asSequence().forEach {
                loadedPluggableObjectsLocal.loadedPluggableObjects
                        .loadObjectAndAssociateWithTransaction(it)
            }
        }
    }

    override fun updated(old: XdPlugin, current: XdPlugin) {
        // Other plugins keep their setting.
        if (old.hasChanges(XdPlugin::model) && current.isMpsPackage()) {
            current.allowAutoUpdate = false
        }
        if (old.hasChanges(XdPlugin::name)) {
            current.entries.asSequence().forEach {
                loadedPluggableObjectsLocal.scriptModifiedOrRenamed(it)
            }
        }
        if (old.hasChanges(XdPlugin::widgets)) {
            appTagService.assignTags(current)
        }
    }
}
