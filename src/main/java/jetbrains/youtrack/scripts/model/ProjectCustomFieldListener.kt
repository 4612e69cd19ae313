/*
 * The listener is registered as a Spring service on project custom field entities, and each
 * callback passes its entities unchanged to loadedPluggableObjectsLocal.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import org.springframework.stereotype.Service

/**
 * Notifies loaded pluggable objects when a project custom field is added, removed or changed
 */
@Service
class ProjectCustomFieldListener : BaseWorkflowEntityListener<XdProjectCustomField>(XdProjectCustomField) {

    override fun added(added: XdProjectCustomField) {
        loadedPluggableObjectsLocal.customFieldAdded(added)
    }

    override fun removed(removed: XdProjectCustomField) {
        loadedPluggableObjectsLocal.customFieldRemoved(removed)
    }

    /**
     * Both the old and the current state are passed on, so the receiver can compare them.
     */
    override fun updated(old: XdProjectCustomField, current: XdProjectCustomField) {
        loadedPluggableObjectsLocal.customFieldChanged(old, current)
    }

}
