/*
 * A Spring merge hook that forwards a field merge to pluggedDataMergeHandler whenever there is a
 * target field to merge into.
 */
package jetbrains.youtrack.scripts.plugin

import jetbrains.charisma.customfields.persistence.fields.MergeFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.plugin.pluggedDataMergeHandler

import org.springframework.stereotype.Component

@Component
class ScriptsMergeFieldHandler : MergeFieldHandler {

    override fun handleFieldMerge(from: XdField, to: XdField?) {
        // With no target field there is nothing to merge into, so the call returns without
        // touching any plugged data.
        if (to == null) {
            return
        }
        pluggedDataMergeHandler.merge(from, to)
    }
}
