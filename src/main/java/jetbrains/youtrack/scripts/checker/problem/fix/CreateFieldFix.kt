/*
 * Creates a custom field prototype from a name and type, attaches it to a project and adds the
 * given values, following the same steps as AttachFieldFix but starting from a name rather than a
 * prototype.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.checker.fieldQuickFixListeners

import org.apache.commons.lang3.StringEscapeUtils

class CreateFieldFix(
        private val xdProject: XdProject,
        private val fieldName: String,
        private val fieldType: CustomFieldType<*, *>,
        val valueNames: Iterable<String>?
) : QuickFix {

    override fun apply() {
        // The project field is obtained from the prototype returned here, so the prototype step
        // must come first.
        val field = fieldType.findOrCreatePrototype(fieldName).findOrCreateProjectCustomField(xdProject)
        field.addValues(valueNames ?: emptyList())
        fieldQuickFixListeners.notify(field)
    }

    override val description: String
        get() = localizer.localizedMsg(
            "CreateOrAttachFieldFix.Create_and_attach_custom_field_of_{0}_type_to_project_{1}",
            "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(fieldType.namePresentation)}</span>",
            "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(xdProject.name)}</span>"
    )

    /**
     * Either UPDATE access to the project or the ADMIN_UPDATE_APP permission suffices, so an
     * administrator without update rights on this project still passes.
     */
    override fun isAccessible(user: XdUser) = xdProject.isAccessible(Operation.UPDATE, user) || security.hasPermission(user, Permission.ADMIN_UPDATE_APP)
}
