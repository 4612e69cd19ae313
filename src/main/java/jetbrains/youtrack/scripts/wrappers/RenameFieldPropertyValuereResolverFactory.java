/*
 * Builds a reference resolver that reads and writes the association named by associationName.
 * Values are resolved through the enum reference resolver that the valueResolveUtil bean supplies
 * for that association end. typeName and propertyName, set through setters, tell which property
 * this factory serves, and they may differ from the association's name.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import jetbrains.youtrack.spring.runtime.ServiceLocator;

public class RenameFieldPropertyValuereResolverFactory implements SpecificPropertyValueResolverFactory {

  private String typeName;
  private String propertyName;
  private String associationName;

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getAssociationName() {
    return associationName;
  }

  public void setAssociationName(String associationName) {
    this.associationName = associationName;
  }

  /**
   * The propertyName argument is ignored, and the association comes only from associationName,
   * which must be set before create is called.
   */
  public PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, XdProject project, EntityMetaData entityMetaData, String propertyName) {
    AssociationEndMetaData associationEndMetaData = entityMetaData.getAssociationEndMetaData(getAssociationName());
    return new ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, ((ValueResolveUtil) (ServiceLocator.getBean("valueResolveUtil"))).getEnumReferenceResolver(associationEndMetaData)) {
      @Override
      protected boolean isFieldReadOnly(String typeName) {
        return false;
      }
    };
  }
}
