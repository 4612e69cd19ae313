/*
 * Mirrors project custom field changes into the per-project store of yCustomFieldsHolder. An added
 * field is built by customFieldsAccessControl for the WORKFLOW domain and added to its project. A
 * removal rebuilds that project's field set without the field, under the holder's lock.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import org.springframework.stereotype.Component

@Component
class YProjectCustomFieldListener : SelfRegisteredXdListener<XdProjectCustomField>() {

    override fun addedSync(added: XdProjectCustomField) {
        yCustomFieldsHolder.addFields(
                added.project,
                listOf(customFieldsAccessControl.createCustomField(added.prototype, null, null, AccessControlDomain.WORKFLOW)))
    }

    override fun removedSync(removed: XdProjectCustomField) {
        yCustomFieldsHolder.withLock {
            val project = removed.project
            // Skip when the project itself is already removed.
            if (project.isRemoved) return@withLock
            (yCustomFieldsHolder.fieldsStore[project.entity] as YCustomFieldsHolderImpl.ProjectCFsStore?)?.run {
                val name = removed.prototype.name
                // Fields are matched on id, which is the prototype's entity id as a string, so an
                // unchanged size means nothing matched and only an error is logged.
                val replacement = fields.filterTo(mutableSetOf()) {
                    it.id != removed.prototype.entityId.toString()
                }
                if (replacement.size == fields.size) {
                    YCustomFieldsHolderImpl.logger.error("Can not find Y-representation of ProjectCustomField '$name' that's being removed")
                } else {
                    yCustomFieldsHolder.replaceProjectFields(project, replacement)
                }
            }
        }
    }
}
