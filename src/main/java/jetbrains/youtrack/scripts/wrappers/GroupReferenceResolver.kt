/*
 * Spring bean that resolves a user group reference string to its entity through XdUserGroup.find.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUserGroup

import org.springframework.stereotype.Component

@Component
class GroupReferenceResolver : EnumReferenceResolver<Entity> {
    override val typeName: String get() = "UserGroup"
    override fun resolve(enumReference: String?): Entity? {
        // A null reference, or a group that is not found, gives null.
        if (enumReference == null) {
            return null;
        }
        return XdUserGroup.find(enumReference)?.entity;
    }
}
