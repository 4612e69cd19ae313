/*
 * Caches project custom fields by project and field name, and drops an entry when a lookup finds
 * that field removed.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.util.StringHashMap
import jetbrains.youtrack.core.persistent.issue.XdProject

class CustomFieldsResolveCache {

    private val projectCustomFields = StringHashMap<XdProjectCustomField>()

    fun setProjectCustomField(p: XdProject, name: String, pcf: XdProjectCustomField) {
        projectCustomFields.put(getKey(p, name), pcf)
    }

    fun getProjectCustomField(p: XdProject, name: String): XdProjectCustomField? {
        val id = getKey(p, name)
        val field = projectCustomFields.get(id)

        if (field != null && field.isRemoved) {
            projectCustomFields.remove(id)
            return null
        }
        return field
    }

    private fun getKey(project: XdProject, fieldName: String): String {
        // Field names are lowercased, so Priority and PRIORITY in the same project share one key
        // of the form entityId#priority.
        return "${project.entityId}#${fieldName.lowercase()}"
    }
}
