// Stand-in for the host server's registry of custom field types (jetbrains.charisma.customfields.plugin): all field types
// by name; and the switch that lets an issue be saved without its required fields (for the current thread).
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.complex.enumeration.multiEnumFieldType
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.ownedField.multiOwnedFieldType
import jetbrains.charisma.customfields.complex.ownedField.singleOwnedFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.user.multiGroupFieldType
import jetbrains.charisma.customfields.complex.user.multiUserFieldType
import jetbrains.charisma.customfields.complex.user.singleGroupFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.dateTimeFieldType
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.charisma.customfields.simple.common.textFieldType

class CustomFieldTypesManager {
    val types: List<CustomFieldType<*, *>> by lazy {
        listOf(
            stringFieldType, textFieldType, integerFieldType, floatFieldType, dateFieldType, dateTimeFieldType, periodFieldType,
            singleEnumFieldType, multiEnumFieldType, singleStateFieldType, singleVersionFieldType, multiVersionFieldType,
            singleOwnedFieldType, multiOwnedFieldType, singleUserFieldType, multiUserFieldType, singleGroupFieldType, multiGroupFieldType
        )
    }

    fun getFieldTypes(): List<CustomFieldType<*, *>> = types

    /** The type named [name]. */
    fun getType(name: String): CustomFieldType<*, *> =
        types.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No custom field type $name")
}

val customFieldTypesManager = CustomFieldTypesManager()

/** The host's check of required custom fields on save; the stand-in host checks none, so there is nothing to turn off. */
object RequiredFieldsCheckingHandler {
    @JvmStatic
    fun ignoreRequiredFields() {}
}
