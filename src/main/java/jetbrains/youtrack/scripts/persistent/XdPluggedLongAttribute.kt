/*
 * Plugged attribute storing a Long value as a persistent property, with its entity type registered
 * as PluggedLongAttribute in the transient store container.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLongProp

class XdPluggedLongAttribute(entity: Entity) : XdPluggedAttribute<Long>(entity) {
    override var value by xdLongProp()

    companion object : XdNaturalEntityType<XdPluggedLongAttribute>("PluggedLongAttribute", TransientStoreContainer)
}
