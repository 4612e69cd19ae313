// Stand-in for the host server's owned field fields (jetbrains.charisma.customfields.complex.ownedField): the field types of one
// and of several owned field values.
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleOwnedFieldType = BundleCustomFieldType<XdProjectCustomField, XdField>("ownedField[1]", "OwnedBundleElement", false, "owned field")

val multiOwnedFieldType = BundleCustomFieldType<XdProjectCustomField, XdField>("ownedField[*]", "OwnedBundleElement", true, "owned field (multiple)")
