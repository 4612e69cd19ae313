/*
 * Describes and performs adding one named value to a project custom field: apply delegates to
 * addValues, description renders the value and the field name as escaped HTML, and access is
 * checked against the field's bundle.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation

import org.apache.commons.lang3.StringEscapeUtils

class AddValueToCustomFieldFix(private val field: XdProjectCustomField, private val value: String) : QuickFix {

    override fun apply() {
        field.addValues(listOf(value))
    }

    override val description: String
        get() = localizer.localizedMsg(
                "AddValueToCustomFieldFix.Add_value_{0}_to_the_field_{1}",
                "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(value)}</span>",
                "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(this.field.prototype.presentation)}</span>"
        )

    /**
     * A field without a bundle yields false; otherwise the UPDATE check runs on the bundle itself.
     */
    override fun isAccessible(user: XdUser): Boolean = field.bundle?.run { isAccessible(Operation.UPDATE, user) } ?: false
}
