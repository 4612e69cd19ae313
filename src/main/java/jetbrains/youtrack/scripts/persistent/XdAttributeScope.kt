/*
 * Defines a persistent enum entity type stored under the name PluginAttributeScope, with five
 * constants that are each kept as an entity.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdAttributeScope(entity: Entity) : XdEnumEntity(entity) {
  companion object : XdEnumEntityType<XdAttributeScope>("PluginAttributeScope", TransientStoreContainer) {
    /**
     * Each constant is declared with an empty initializer block, so no extra properties are set on
     * it.
     */
    val GLOBAL by enumField { }
    val PROJECT by enumField { }
    val IMPORT by enumField { }
    val REPORT by enumField { }
    val UMBRELLA by enumField { }
  }
}
