/*
 * Boolean plugged-attribute resolver that reads a missing value as false instead of null.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration

open class BooleanPluggedAttributePropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory,
                                                        declaration: XdPluggedAttributeDeclaration,
                                                        propertyMetaData: SimplePropertyMetaDataImpl) : SimplePluggedAttributePropertyValueResolver(
        iterableWrapperFactory,
        declaration,
        propertyMetaData) {

    override fun get(entity: Entity): Any? {
        // Only null from the parent resolver becomes false, so an unset attribute still gives
        // scripts a boolean.
        return super.get(entity) ?: false
    }
}
