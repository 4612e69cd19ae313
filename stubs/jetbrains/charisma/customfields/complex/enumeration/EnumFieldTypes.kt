// Stand-in for the host server's enum fields (jetbrains.charisma.customfields.complex.enumeration): the field types of one
// and of several enum values.
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleEnumFieldType = BundleCustomFieldType<XdProjectCustomField, XdField>("enum[1]", "EnumBundleElement", false, "enum")

val multiEnumFieldType = BundleCustomFieldType<XdProjectCustomField, XdField>("enum[*]", "EnumBundleElement", true, "enum (multiple)")
