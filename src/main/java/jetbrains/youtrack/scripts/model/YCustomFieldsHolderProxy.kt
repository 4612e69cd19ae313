/*
 * Implements YCustomFieldsHolder by forwarding each call unchanged to the holder returned by
 * yCustomFieldsHolder, which is read again on every call. The proxy itself keeps no state, and
 * each method is marked @PluginSandbox.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.meta.YCustomField
import jetbrains.youtrack.scripts.meta.YLinkType
import jetbrains.youtrack.scripts.persistent.yCustomFieldsHolder
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

class YCustomFieldsHolderProxy : YCustomFieldsHolder {
    @PluginSandbox
    override fun getLinks(): Array<YLinkType> {
        return yCustomFieldsHolder.getLinks()
    }

    @PluginSandbox
    override fun get(): Array<YCustomField> {
        // Backticks quote the name get when calling the same-named method on the delegate.
        return yCustomFieldsHolder.`get`()
    }

    @PluginSandbox
    override fun get(project: PersistentEntityWrapper): Array<YCustomField> {
        return yCustomFieldsHolder.`get`(project)
    }

    @PluginSandbox
    override fun getLink(name: String): YLinkType? {
        return yCustomFieldsHolder.getLink(name)
    }

    @PluginSandbox
    override fun getField(project: PersistentEntityWrapper, name: String): YCustomField? {
        // Results, nulls and exceptions for unknown names or projects come straight from the
        // delegate.
        return yCustomFieldsHolder.getField(project, name)
    }
}
