/*
 * Keeps the holder's per-project field store in step with projects. A new project gets the
 * additional fields from every provider, and a removed project's entry is dropped.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import org.springframework.stereotype.Component

@Component
class YProjectListener : SelfRegisteredXdListener<XdProject>() {

    override fun addedSync(added: XdProject) {
        yCustomFieldsHolder.addFields(
                added,
                customFieldsAccessControl
                        .additionalFieldsProviders.flatMap { it.getAdditionalCustomFieldsNoBundles(added.entity) })
    }

    override fun removedSync(removed: XdProject) {
        yCustomFieldsHolder.withLock {
            // Edited under the holder's lock, as YProjectCustomFieldListener does when it filters
            // this store.
            yCustomFieldsHolder.fieldsStore.remove(removed.entity)
        }
    }
}
