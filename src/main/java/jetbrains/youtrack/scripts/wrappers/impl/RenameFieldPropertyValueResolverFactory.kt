/*
 * Builds a reference resolver for a property by following a differently named association end of
 * the entity's metadata. typeName and propertyName are lateinit and associationName starts as
 * null, so all must be set before the factory is used. create ignores its propertyName argument
 * and looks up the end by associationName.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil

class RenameFieldPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {
    override lateinit var typeName: String
    override lateinit var propertyName: String

    /**
     * If this is still null when create runs, the !! throws NullPointerException; the same happens
     * when the metadata has no association end with this name.
     */
    var associationName: String? = null

    override fun create(
        iterableWrapperFactory: IterableWrapperFactory,
        project: XdProject?,
        entityMetaData: EntityMetaData,
        propertyName: String
    ): PropertyValueResolver = associationName!!.let { associationName ->
        entityMetaData.getAssociationEndMetaData(associationName)!!.let {
            // Anonymous subclass that resolves values through the enum reference resolver for this
            // end and never reports the field as read-only.
            object : ReferencePropertyValueResolver(
                iterableWrapperFactory,
                project, it,
                valueResolveUtil.getEnumReferenceResolver(it)
            ) {
                override fun isFieldReadOnly(typeName: String) = false
            }
        }
    }
}
