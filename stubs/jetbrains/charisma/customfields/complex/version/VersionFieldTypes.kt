// Stand-in for the host server's version fields (jetbrains.charisma.customfields.complex.version): the field types of one
// and of several version values.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleVersionFieldType = BundleCustomFieldType<XdProjectCustomField, XdField>("version[1]", "VersionBundleElement", false, "version")

val multiVersionFieldType = BundleCustomFieldType<XdProjectCustomField, XdField>("version[*]", "VersionBundleElement", true, "version (multiple)")
