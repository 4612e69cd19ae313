/*
 * A Spring component that resolves a script's User reference string to the entity that
 * XdUser.findUser returns, or null when the reference is null or no user is found.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser

import org.springframework.stereotype.Component

@Component
class UserReferenceResolver : EnumReferenceResolver<Entity> {
  override val typeName: String get() = "User"

  override fun resolve(enumReference: String?): Entity? {
    enumReference ?: return null
    return XdUser.findUser(enumReference)?.entity
  }
}
