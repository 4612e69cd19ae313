/*
 * Passes creation, deletion and edits of issue link prototypes on to loadedPluggableObjectsLocal;
 * an edit is passed on only when a name or direction label changed.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class IssueLinkPrototypeListener : BaseWorkflowEntityListener<XdIssueLinkPrototype>(XdIssueLinkPrototype) {
    /**
     * Only changes to these properties trigger issueLinkPrototypeChanged; edits to any other
     * property are ignored.
     */
    private val meaningfulProps = listOf(
      XdIssueLinkPrototype::name,
      XdIssueLinkPrototype::localizedName,
      XdIssueLinkPrototype::sourceToTarget,
      XdIssueLinkPrototype::localizedSourceToTarget,
      XdIssueLinkPrototype::targetToSource,
      XdIssueLinkPrototype::localizedTargetToSource
    )

    override fun added(added: XdIssueLinkPrototype) {
        loadedPluggableObjectsLocal.issueLinkPrototypeAdded(added)
    }

    override fun removed(removed: XdIssueLinkPrototype) {
        loadedPluggableObjectsLocal.issueLinkPrototypeRemoved(removed)
    }

    override fun updated(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
        // One listed property with changes is enough, and the notification goes out once with both
        // old and current.
        if (meaningfulProps.any { old.hasChanges(it) }) {
            loadedPluggableObjectsLocal.issueLinkPrototypeChanged(old, current)
        }
    }
}
