/*
 * Quick fix that renames one direction of an existing issue link type so it matches the name a
 * script requirement expects. getLinkInfo searches the requirements container for the field
 * requirement whose type is typeRequirement and looks up the link prototype by that field's name.
 * It pairs the prototype with fieldRequirement's name as the new name. Both apply and description
 * recompute this on every call, so they reflect the current persistent state rather than a
 * snapshot.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.charisma.main.mapLazy
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import org.apache.commons.lang3.StringEscapeUtils.escapeHtml4

class RenameIssueLinkFix(
        val requirementsContainer: RequirementsContainer,
        val typeRequirement: TypeRequirement,
        val fieldRequirement: FieldRequirement) : QuickFix {

    override fun apply() {
        getLinkInfo()?.let { linkInfo ->
            if (linkInfo.outward) {
                // Outward case: only sourceToTarget is overwritten.
                linkInfo.linkPrototype.sourceToTarget = linkInfo.newName
            } else {
                // The inward branch also marks the prototype as directed, so after apply the link
                // type is always directed.
                linkInfo.linkPrototype.isDirected = true
                linkInfo.linkPrototype.targetToSource = linkInfo.newName
            }
        }
    }

    override val description: String get() {
        // A null result (prototype no longer found or no new name) falls through to the
        // can't-be-applied message; names are HTML-escaped because they are wrapped in span
        // markup.
        getLinkInfo()?.let { linkInfo ->
            val localizationId = if(linkInfo.outward) "RenameIssueLinkFix.Change_outward_name_of_link_{1}_from_{2}_to_{3}"
                                 else                 "RenameIssueLinkFix.Change_inward_name_of_link_{1}_from_{2}_to_{3}"
            return localizer.localizedMsg(localizationId,
                                         "<span class=\"bold\">${escapeHtml4(linkInfo.linkPrototype.name)}</span>",
                                         "<span class=\"bold\">${escapeHtml4(linkInfo.linkName)}</span>",
                                         "<span class=\"bold\">${escapeHtml4(linkInfo.newName)}</span>")
        }
        return localizer.localizedMsg("RenameIssueLinkFix.Quick_fix_can_t_be_applied_anymore")
    }

    private fun getLinkInfo(): LinkInfo? {
        var linkField: FieldRequirement? = null
        // Depth-first search where the labelled break stops at the first match, so the earliest
        // requirement in container order wins.
        outer@ for (requirement in requirementsContainer.requirements) {
            for (r in requirement.fields) {
                linkField = findFieldRequirement(r)
                if (linkField != null) {
                    break@outer
                }
            }
        }
        // Throws IllegalArgumentException with a localized message when nothing reaches
        // typeRequirement, so apply and description propagate it instead of seeing null.
        requireNotNull(linkField) {
            localizer.localizedMsg("RenameIssueLinkFix.Link_requirement_not_found_for_type_{0}", typeRequirement.name)
        }.apply {
            name?.let{
                XdIssueLinkPrototype.find(it)?.let { linkPrototype ->
                    return LinkInfo(linkPrototype,
                        fieldRequirement.name ?: return null,
                        fieldRequirement == typeRequirement.fields.first()
                    )
                }
            }
        }

        return null
    }

    /**
     * Returns requirement itself when its type is typeRequirement, otherwise recurses into its
     * type's fields lazily and keeps the first non-null hit, so siblings after a match are never
     * visited.
     */
    private fun findFieldRequirement(requirement: FieldRequirement): FieldRequirement? {
        return if (requirement.type != typeRequirement) {
            requirement.type.fields
                .mapLazy { findFieldRequirement(it) }
                .firstOrNull { it != null } //checking if existing but still cheap operation
        } else {
            requirement
        }
    }
    /**
     * True only for users holding ADMIN_UPDATE_APP.
     */
    override fun isAccessible(user: XdUser) = security.hasPermission(user, Permission.ADMIN_UPDATE_APP)

    private class LinkInfo(val linkPrototype: XdIssueLinkPrototype, val newName: String, val outward: Boolean) {
        val linkName: String
            get() {
                if (outward) {
                    return linkPrototype.sourceToTarget
                }
                // The inward name is nullable; an absent one shows as an empty string in the
                // description.
                return linkPrototype.targetToSource ?: ""
            }
    }
}
