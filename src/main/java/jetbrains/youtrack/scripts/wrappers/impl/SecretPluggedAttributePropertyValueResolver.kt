/*
 * Wraps a plugged attribute's stored string in SecretAttributeValue on read and unwraps it on
 * write, leaving storage to the simple plugged-attribute resolver.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue

class SecretPluggedAttributePropertyValueResolver(
    iterableWrapperFactory: IterableWrapperFactory,
    declaration: XdPluggedAttributeDeclaration,
    propertyMetaData: SimplePropertyMetaDataImpl
) : SimplePluggedAttributePropertyValueResolver(iterableWrapperFactory, declaration, propertyMetaData) {
    /**
     * A stored value that is not a String, including null, comes back as null.
     */
    override fun get(entity: Entity) = super.get(entity).run {
        (this as? String)?.let { SecretAttributeValue(it) }
    }

    /**
     * Other values are stored as their toString text; null stays null and clears the attribute.
     */
    override fun set(entity: Entity, value: Any?) =
        super.set(entity, if (value is SecretAttributeValue) value.value else value?.toString())
}
