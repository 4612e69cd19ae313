/*
 * Reports a script output property that could not be used. The property is either empty, of the
 * wrong JS type, or unreadable because of a cause.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.l10n.localizer

class ScriptOutputPropertyException(val property: String, val jsType: String, val actualClass: Class<*>? = null,
                                    val emptyValue: EmptyValue? = null, cause: Exception? = null) : RuntimeException(cause) {

    /**
     * Computed once at construction. If an empty value is set, the text names it; otherwise it
     * names the expected type. The cause never appears in this localized text.
     */
    private val localizedText = emptyValue?.let {
        localizer.localizedMsg("ScriptOutputPropertyException.Script_output_property_{0}_is_{1}", arrayOf(property, it.value))
    }
            ?: localizer.localizedMsg("ScriptOutputPropertyException.Script_output_property_{0}_should_be_of_type{1}", arrayOf(property, jsType))

    override fun getLocalizedMessage(): String
        = localizedText

    /**
     * Built on every read, with the cause first, then the empty value, then the expected type. For
     * example, with both a cause and an empty value, only the cause is reported.
     */
    override val message: String
        get() = cause?.let { "Script output property '$property' can not be read, because: $it" }
                ?: emptyValue?.let { "Script output property '$property' is ${it.value}" }
                ?: "Script output property '$property' should be of type $jsType"
}
