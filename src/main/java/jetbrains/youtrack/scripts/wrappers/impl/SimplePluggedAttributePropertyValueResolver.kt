/*
 * Simple property resolver for a plugged attribute: the db name comes from the attribute type, the
 * API name from the declaration, and the field comes from the declaration instead of the
 * access-control lookup.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration

open class SimplePluggedAttributePropertyValueResolver(
    iterableWrapperFactory: IterableWrapperFactory,
    val declaration: XdPluggedAttributeDeclaration,
    propertyMetaData: SimplePropertyMetaDataImpl
) : PredefinedSimpleFieldValueResolver(
    iterableWrapperFactory,
    propertyMetaData,
    declaration.attributeType.dbName,
    declaration.name
) {
    /**
     * Never returns null, so the parent's accessibility failures cannot occur and only the
     * read-only flag matters; each call overwrites the field's name and dbName.
     */
    override fun getOptionalYField(typeName: String): YField = declaration.asYField.apply {
        name = declaration.name
        dbName = declaration.attributeType.dbName
    }
}
