/*
 * Stores a plugged attribute's value as a required string in the transient store, with the base
 * class supplying the rest.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdPluggedStringAttribute : XdPluggedAttribute<String> {
    companion object : XdNaturalEntityType<XdPluggedStringAttribute>("PluggedStringAttribute", TransientStoreContainer)

    constructor(entity: Entity) : super(entity)

    /**
     * The property is required, so the value must be set.
     */
    override var value : String by xdRequiredStringProp()
}
