/*
 * Attaches an existing custom field prototype to a project as a quick fix: apply finds or creates
 * the project field, seeds it with the given value names, then passes the resulting field to
 * fieldQuickFixListeners.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.scripts.checker.fieldQuickFixListeners

import org.apache.commons.lang3.StringEscapeUtils

class AttachFieldFix(val xdProject: XdProject, private val prototype: XdCustomFieldPrototype, private val valueNames: Iterable<String>?) : QuickFix {
    override fun apply() {
        val field = prototype.findOrCreateProjectCustomField(xdProject)
        // A null valueNames means attach only, with no values added; listeners are notified after
        // the values are in, so they see the filled field.
        field.addValues(valueNames ?: emptyList())
        fieldQuickFixListeners.notify(field)
    }

    override val description: String
        get() = localizer.localizedMsg(
            "CreateOrAttachFieldFix.Attach_custom_field_of_{0}_type_to_project_{1}",
            "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(prototype.type.namePresentation)}</span>",
            "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(xdProject.name)}</span>"
    )

    override fun isAccessible(user: XdUser) = xdProject.isAccessible(Operation.UPDATE, user)
}
