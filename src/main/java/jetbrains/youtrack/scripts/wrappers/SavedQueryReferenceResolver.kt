/*
 * A Spring component that resolves a script's SavedQuery reference string to a saved query the
 * logged-in user can see.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.persistent.findVisibleQueries

import org.springframework.stereotype.Component

@Component
class SavedQueryReferenceResolver : EnumReferenceResolver<Entity> {
  override val typeName: String get() = "SavedQuery"

  override fun resolve(enumReference: String?): Entity? {
    enumReference ?: return null
    // With no logged-in user the result is null, so the outcome depends on who runs the script.
    val user = loggedInUserOrNull ?: return null
    // If several queries match, the first one wins, and an empty result gives null.
    return user.findVisibleQueries(enumReference).firstOrNull()?.entity
  }
}
