/*
 * Supplies the resolver for the issue type's history property. create ignores the project,
 * metadata and property name it receives and builds a new HistoryValueResolver on each call,
 * passing on only the wrapper factory.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory;

public class IssueHistoryPropertyValueResolverFactory implements SpecificPropertyValueResolverFactory {
  public String getTypeName() {
    return "Issue";
  }

  public String getPropertyName() {
    return "history";
  }

  public PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, Entity projectEntity, EntityMetaData entityMetaData, String propertyName) {
    return new HistoryValueResolver(iterableWrapperFactory);
  }
}
