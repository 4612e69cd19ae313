/*
 * Builds the localized message that states how many workflows a user owns, using the count of
 * linked entities. The Boolean argument is ignored.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer

internal object XdScriptPackageUpdatedByClosure2 : (List<Entity>, Boolean) -> String {

    override fun invoke(linkedEntities: List<Entity>, unused: Boolean): String = localizer.localizedMsg("Workflow.User_is_owner_of_{0}workflows", linkedEntities.size)

}
