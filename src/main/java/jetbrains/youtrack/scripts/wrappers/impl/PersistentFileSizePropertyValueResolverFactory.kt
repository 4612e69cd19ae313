/*
 * Factory for the size property under a type name supplied at construction; each create call
 * returns a new PersistentFileSizeValueResolver built from the given wrapper factory.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdProject

class PersistentFileSizePropertyValueResolverFactory(
        override val typeName: String
) : SpecificPropertyValueResolverFactory {

    /**
     * Fixed property name this factory answers for, matching the size property the resolver itself
     * declares.
     */
    override val propertyName: String
        get() = "size"

    override fun create(
            iterableWrapperFactory: IterableWrapperFactory, project: XdProject?,
            entityMetaData: EntityMetaData, propertyName: String
    ): PropertyValueResolver = PersistentFileSizeValueResolver(iterableWrapperFactory)
}
