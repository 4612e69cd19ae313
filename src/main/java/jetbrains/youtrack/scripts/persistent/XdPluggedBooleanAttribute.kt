/*
 * Stores a plugged attribute value as a Boolean property of a natural entity type in the transient
 * store container.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp

class XdPluggedBooleanAttribute(entity: Entity) : XdPluggedAttribute<Boolean>(entity) {
    override var value by xdBooleanProp()

    companion object : XdNaturalEntityType<XdPluggedBooleanAttribute>("PluggedBooleanAttribute", TransientStoreContainer)
}
