/*
 * Read access to workflow custom-field and link-type metadata, per project or across all, fetched
 * by name or listed as arrays.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.scripts.meta.YCustomField
import jetbrains.youtrack.scripts.meta.YLinkType
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

interface YCustomFieldsHolder {
    fun getField(project: PersistentEntityWrapper, name: String): YCustomField?
    fun get(project: PersistentEntityWrapper): Array<YCustomField>
    fun get(): Array<YCustomField>
    fun getLink(name: String): YLinkType?
    fun getLinks(): Array<YLinkType>
}
