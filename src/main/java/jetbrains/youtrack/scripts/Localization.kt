/*
 * Holds a message key used when a value can't be set on a custom field.
 */
package jetbrains.youtrack.scripts

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer

/**
 * Script message keys.
 */
@Suppress("unused")
object Localization : LocalizationMessagesContainer {

    val cantSetValue = "CustomReferenceFieldValueResolver.Can_t_set_value_to_custom_field_{0}"
}
