// Stand-in for the host server's state fields (jetbrains.charisma.customfields.complex.state): the field type of one state.
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField

val singleStateFieldType = BundleCustomFieldType<XdProjectCustomField, XdField>("state[1]", "StateBundleElement", false, "state")
