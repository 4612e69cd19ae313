/*
 * Reports each instance of a custom field prototype as removed and then re-added when its name,
 * localized name or type name changes. Other updates, additions and removals of prototypes are
 * left as no-ops.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Service

@Service
class CustomFieldPrototypeListener : BaseWorkflowEntityListener<XdCustomFieldPrototype>(XdCustomFieldPrototype) {
  private val meaningfulProps = listOf(XdCustomFieldPrototype::name, XdCustomFieldPrototype::localizedName, XdCustomFieldPrototype::typeName)

  override fun updated(old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
    if (meaningfulProps.any { old.hasChanges(it) }) {
      // The removals read the old state's instances and the additions read the current state's
      // instances.
      old.instances.asSequence().forEach { loadedPluggableObjectsLocal.customFieldRemoved(it) }
      current.instances.asSequence().forEach { loadedPluggableObjectsLocal.customFieldAdded(it) }
    }
  }
}
