/*
 * Defines the singleton attribute type for secret values, which are held as SecretAttributeValue
 * objects in XdPluggedSecretAttribute entities. The singleton lives in the transient store
 * container and its initialization does nothing.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdPluggedAttributeSecretType(entity: Entity) : XdPluggedAttributeType<SecretAttributeValue, XdPluggedSecretAttribute>(entity) {
    companion object : XdSingletonEntityType<XdPluggedAttributeSecretType>("PluggedAttributeSecretType", TransientStoreContainer) {
        override fun XdPluggedAttributeSecretType.initSingleton() {}
    }

    override val attributeDnqType: XdPluggedSecretAttribute.Companion
        get() = XdPluggedSecretAttribute
    override val valueType: Class<SecretAttributeValue> = SecretAttributeValue::class.java
    /**
     * This name appears in the convertValue error when a value is not a SecretAttributeValue.
     */
    override val valueTypeName: String
        get() = "secret"

    // the value is kept as a masked string, not exposed as a plain primitive
    override val isPrimitive: Boolean
        get() = false
}
