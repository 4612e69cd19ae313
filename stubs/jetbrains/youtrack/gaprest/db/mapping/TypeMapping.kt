// Stand-in for the host REST framework's (gaprest) type mapping: chooses the resource class a store entity of a base
// type is shown as.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

interface TypeMapping {
    fun getBaseEntityType(): XdEntityType<*>

    fun getBaseType(): Class<out DatabaseEntity>

    fun wrap(obj: Entity): DatabaseEntity
}
