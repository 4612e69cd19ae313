/*
 * Declares the boolean kind of plugged attribute as a singleton entity held in the transient
 * store, pairing the Boolean value class with the boolean attribute entity type.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdPluggedAttributeBooleanType(entity: Entity) : XdPluggedAttributeType<Boolean, XdPluggedBooleanAttribute>(entity) {
    companion object : XdSingletonEntityType<XdPluggedAttributeBooleanType>("PluggedAttributeBooleanType", TransientStoreContainer) {
        override fun XdPluggedAttributeBooleanType.initSingleton() {}
    }

    override val attributeDnqType: XdPluggedBooleanAttribute.Companion
        get() = XdPluggedBooleanAttribute
    /**
     * This is the boxed java.lang.Boolean, not the primitive class.
     */
    override val valueType: Class<Boolean> = Boolean::class.javaObjectType
    override val valueTypeName: String
        get() = "boolean"
}
