/*
 * Registers HistoryValueResolver as the resolver for the "history" property on the issue entity
 * type. The type comes from XdIssue.entityType, and the property name is fixed.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue

class IssueHistoryPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    /**
     * Ignores the project, the metadata and the requested property name. Each call returns a new
     * resolver that shares only the given wrapper factory.
     */
    override fun create(iterableWrapperFactory: IterableWrapperFactory?,
                        project: Entity?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        return HistoryValueResolver(iterableWrapperFactory)
    }

    override fun getTypeName(): String {
        return XdIssue.entityType
    }

    override fun getPropertyName(): String {
        return "history"
    }
}
