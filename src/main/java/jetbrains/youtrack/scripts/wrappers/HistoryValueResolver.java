/*
 * Resolver for the multi-valued history property of issues that answers only metadata questions.
 * It reports a non-primitive, multiple Iterable value with no nested properties. Every access
 * check passes, but each call that would read, test, compare or write a value throws
 * UnsupportedOperationException. A script that uses the property therefore fails at its first
 * value access rather than at an access check.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;

import org.jetbrains.annotations.Nullable;

public class HistoryValueResolver extends ValueResolverImpl implements PropertyValueResolver {
  public HistoryValueResolver(IterableWrapperFactory iterableWrapperFactory) {
    super(iterableWrapperFactory);
  }

  public Class getType() {
    return Iterable.class;
  }

  public String getTypeName() {
    return "Issue";
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isMultiple() {
    return true;
  }

  @Nullable
  public PropertyValueResolver resolveProperty(String name) {
    // No nested property can be reached through history, so callers get null instead of a
    // resolver.
    return null;
  }

  public String getPropertyName() {
    return "history";
  }

  /**
   * Reading the value and checking that it exists both fail with a deprecation message, rather
   * than returning an empty sequence.
   */
  public Object get(Entity entity) {
    throw new UnsupportedOperationException("Attention! Workflow method \"history\" is deprecated in YouTrack 5.1");
  }

  public boolean has(Entity entity) {
    throw new UnsupportedOperationException("Attention! Workflow method \"history\" is deprecated in YouTrack 5.1");
  }

  public ImmutableIterableWrapper getAddedLinks(TransientEntity entity) {
    throw new UnsupportedOperationException("Can't get added links for history");
  }

  public ImmutableIterableWrapper getRemovedLinks(TransientEntity entity) {
    throw new UnsupportedOperationException("Can't get removed links for history");
  }

  public Object getOldValue(TransientEntity entity) {
    throw new UnsupportedOperationException("Can't get old value for history");
  }

  public boolean isChanged(TransientEntity entity) {
    throw new UnsupportedOperationException("Can't check whether the history is changed");
  }

  /**
   * Because access checks pass for every user, read and write alike, the script is not denied here
   * and gets the explicit exception from get or set instead.
   */
  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    return true;
  }

  public void set(Entity entity, Object newValue) {
    throw new UnsupportedOperationException("Can't set new value for history");
  }
}
