// The host's resolver of the tags that scripts name (stands in for the host server's EnumReferenceResolver of IssueTag,
// which the module's value resolvers and requirement checks look up by type name): a tag the current user sees.
package jetbrains.youtrack.host

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.findVisibleTags
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver

class TagReferenceResolver : EnumReferenceResolver<Entity> {
    override val typeName: String get() = XdIssueTag.entityType

    override fun resolve(enumReference: String?): Entity? {
        enumReference ?: return null
        val user = loggedInUserOrNull ?: return null
        return findVisibleTags(user, enumReference).firstOrNull()?.entity
    }
}
