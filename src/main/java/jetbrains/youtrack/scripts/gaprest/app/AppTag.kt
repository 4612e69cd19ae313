/*
 * Wraps an app tag entity and exposes only its display name as the tag's name.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity

class AppTag : EnumXdEntity() {
    override val xdEntity: XdAppTag by entityDelegate()

    val name: String
        get() {
            // Reads the display name on each access; the value is not cached.
            return xdEntity.displayName
        }
}
