package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import org.springframework.stereotype.Service

/**
 * Notifies loaded pluggable objects when a project custom field is added, removed or changed
 */
@Service
class ProjectCustomFieldListener : BaseWorkflowEntityListener<XdProjectCustomField>(XdProjectCustomField) {

    override fun added(added: XdProjectCustomField) {
        getLoadedPluggableObjectsLocal().customFieldAdded(added)
    }

    override fun removed(removed: XdProjectCustomField) {
        getLoadedPluggableObjectsLocal().customFieldRemoved(removed)
    }

    override fun updated(old: XdProjectCustomField, current: XdProjectCustomField) {
        getLoadedPluggableObjectsLocal().customFieldChanged(old, current)
    }

}
