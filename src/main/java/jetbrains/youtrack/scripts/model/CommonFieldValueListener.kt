package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges

/**
 * Common logic for field value entities to handle
 * values addition and removing from custom fields of pluggable objects.
 * @param identifyingProperty property to be used as a value to be added/removed.
 * @param usedInPCFs function to return PCFs that use [T]; used while adding and removing entity as well
 * as updating if an important property has changed.
 */
abstract class CommonFieldValueListener<T : XdEntity>(entityType: XdEntityType<out T>,
                                                      private val identifyingProperty: KProperty1<T, String>,
                                                      private val usedInPCFs: (T) -> XdQuery<out XdProjectCustomField>)
  : BaseWorkflowEntityListener<T>(entityType) {

  override fun added(added: T) {
    // Project custom fields created in the same transaction are skipped; only existing ones
    // receive the added value.
    loadedPluggableObjectsLocal.customFieldValueAdded(added.pcfsIterable().filter { !it.isNew }, added.value)
  }

  override fun removed(removed: T) {
    // Project custom fields that are themselves being removed are skipped.
    loadedPluggableObjectsLocal.customFieldValueRemoved(removed.pcfsIterable().filter { !it.isRemoved }, removed.value)
  }

  override fun updated(old: T, current: T) {
    // Only a change to identifyingProperty is reported, with the old and new values; edits to
    // other properties are ignored.
    if (old.hasChanges(identifyingProperty)) {
      loadedPluggableObjectsLocal.customFieldValueChanged(current.pcfsIterable(), old.value, current.value)
    }
  }

  private fun T.pcfsIterable() = usedInPCFs(this).asIterable()
  /**
   * The string read through identifyingProperty is what gets added, removed or changed.
   */
  private val T.value get() = identifyingProperty.get(this)
}
