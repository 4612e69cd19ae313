/*
 * Plugged attribute storing a Double value as a persistent property, with its entity type
 * registered as PluggedDoubleAttribute in the transient store container.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDoubleProp

class XdPluggedDoubleAttribute(entity: Entity) : XdPluggedAttribute<Double>(entity) {
    override var value by xdDoubleProp()

    companion object : XdNaturalEntityType<XdPluggedDoubleAttribute>("PluggedDoubleAttribute", TransientStoreContainer)
}
