/*
 * Sharing settings for script entities, stored through the visibleToUsers and visibleToGroups
 * links. wrap builds one over a VisibilityAware's underlying entity through XodusDatabase.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.persistent.visibility.SharingSettings
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.persistent.VisibilityAware
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

open class VisibilitySettings(usersLinkName: String = "", groupsLinkName: String = "") : SharingSettings("visibleToUsers", "visibleToGroups") {
    override val xdEntity: XdEntity
        get() = entity.toXd<XdEntity>()

    companion object {
        fun <T : VisibilityAware> wrap(entity: T): VisibilitySettings {
            return XodusDatabase.wrap(VisibilitySettings::class, entity.entity, "visibleToUsers", "visibleToGroups")
        }
    }
}
