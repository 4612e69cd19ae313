/*
 * Stores a secret attribute's value as a required string in the database property "value",
 * wrapping it in SecretAttributeValue on read and storing its value field on write.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdPluggedSecretAttribute(entity: Entity) : XdPluggedAttribute<SecretAttributeValue>(entity) {
    companion object : XdNaturalEntityType<XdPluggedSecretAttribute>("PluggedSecretAttribute", TransientStoreContainer)

    override var value
        get() = SecretAttributeValue(stringValue)
        set(value) {
            stringValue = value.value
        }

    /**
     * Being required, this property must be given a string before the entity is saved.
     */
    var stringValue by xdRequiredStringProp(dbName = "value")
}
