/*
 * Offers to create an issue link type with the given outward and inward names when none with that
 * name exists; the directed flag comes from whether those names differ and is used both when
 * creating the type and in the description.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import org.apache.commons.lang3.StringEscapeUtils

class CreateIssueLinkFix(
        private val linkTypeName: String,
        private val outwardName: String,
        private val inwardName: String
) : QuickFix {

    private val directed: Boolean
        get() = outwardName != inwardName

    override fun apply() {
        // If a link type with this name already exists, nothing changes, even when its names
        // differ from outwardName and inwardName.
        if (XdIssueLinkPrototype.find(linkTypeName) == null) {
            XdIssueLinkPrototype.new {
                name = linkTypeName
                sourceToTarget = outwardName
                targetToSource = inwardName
                directed = this@CreateIssueLinkFix.directed
                aggregation = false
            }
        }
    }

    override val description: String
        get() {
            val expectedLinkType = localizer.localizedMsg(if (directed) "CreateIssueLinkFix.Directed" else "CreateIssueLinkFix.Undirected")
            // Inward is passed before outward to match the {2} and {3} placeholders of the message
            // key.
            return localizer.localizedMsg(
                    "CreateIssueLinkFix.Create_{directed_or_undirected}_issue_link_type_{type_name}_with_inward_name_{2}_and_outward_name_{3}",
                    expectedLinkType,
                    "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(linkTypeName)}</span>",
                    "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(inwardName)}</span>",
                    "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(outwardName)}</span>"

            )
        }

    override fun isAccessible(user: XdUser) = security.hasPermission(user, Permission.ADMIN_UPDATE_APP)
}
