/*
 * Defines the singleton attribute type for plain strings, stored in XdPluggedStringAttribute
 * entities in the transient store container.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdPluggedAttributeStringType(entity: Entity) : XdPluggedAttributeType<String, XdPluggedStringAttribute>(entity) {
    companion object : XdSingletonEntityType<XdPluggedAttributeStringType>("PluggedAttributeStringType", TransientStoreContainer) {
        override fun XdPluggedAttributeStringType.initSingleton() {}
    }

    override val attributeDnqType: XdPluggedStringAttribute.Companion
        get() = XdPluggedStringAttribute
    override val valueType: Class<String> = String::class.java
    /**
     * This name appears in the convertValue error when a non-String value is assigned.
     */
    override val valueTypeName: String
        get() = "string"
}
