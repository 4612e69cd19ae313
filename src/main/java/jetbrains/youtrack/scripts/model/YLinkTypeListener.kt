/*
 * Keeps the holder's link data in step with issue link prototypes: each add, update or removal of
 * a prototype makes yCustomFieldsHolder rebuild its links with initLinks.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import org.springframework.stereotype.Component

@Component
class YLinkTypeListener : SelfRegisteredXdListener<XdIssueLinkPrototype>() {

    override fun addedSync(added: XdIssueLinkPrototype) {
        yCustomFieldsHolder.initLinks()
    }

    override fun updatedSync(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
        yCustomFieldsHolder.initLinks()
    }

    override fun removedSync(removed: XdIssueLinkPrototype) {
        yCustomFieldsHolder.initLinks()
    }
}
