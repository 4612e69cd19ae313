/*
 * Tracks field entities by name in the bundle project custom fields that use the field's bundle.
 * It adds one case to the inherited name handling: when a field's bundle is cleared, the field is
 * reported as removed.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField

import kotlinx.dnq.query.filter
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Service

@Service
class FieldValueListener : CommonFieldValueListener<XdField>(XdField, XdField::name, { field -> XdBundleProjectCustomField.filter { eq(it.bundle, field.bundle) } }) {
  override fun updated(old: XdField, current: XdField) {
    super.updated(old, current)
    // old is passed so that the project custom fields are found through the bundle the field had
    // before.
    if (old.hasChanges(XdField::bundle) && current.bundle == null) {
      // the field no longer has a bundle, so treat it as removed
      removed(old)
    }
  }
}
