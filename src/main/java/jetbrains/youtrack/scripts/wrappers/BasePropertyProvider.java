/*
 * Describes one scripting property as a set of field descriptors, one for each access-control
 * domain. The setters fill the name, value type, description and version text, and setAccess
 * builds the map from domain to read-only flag. getProperties turns each map entry into a YField
 * whose cardinality comes from the subclass. setAccess must run before getProperties, because the
 * map exists only after it.
 */
package jetbrains.youtrack.scripts.wrappers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.persistence.customfields.meta.YCardinality;
import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.scripts.ydata.AdditionalPropertiesProvider;

public abstract class BasePropertyProvider implements AdditionalPropertiesProvider {
  private String typeName;
  private String valueTypeName;
  private String description;
  private String propertyName;
  private String since;
  /**
   * Maps each domain to whether the property is read-only there. Only setAccess fills it.
   */
  private Map<AccessControlDomain, Boolean> access;

  public String getValueTypeName() {
    return valueTypeName;
  }

  public void setValueTypeName(String valueTypeName) {
    this.valueTypeName = valueTypeName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * The order of the fields follows the hash map, not the order in which the access entries were
   * given. Example: access {WORKFLOW=true, IMPORT=false} yields two fields with the property's
   * name, one tagged WORKFLOW and read-only, one tagged IMPORT and writable.
   */
  public List<YField> getProperties() {
    return MapSequence.fromMap(this.access).select(new ISelector<IMapping<AccessControlDomain, Boolean>, YField>() {
      public YField select(IMapping<AccessControlDomain, Boolean> it) {
        AccessControlDomain acd = it.key();
        YField yField = new YField(propertyName, acd.name(), "", false, false);
        YTypeReference typeRef = new YTypeReference(valueTypeName);
        typeRef.setCardinality(getCardinality());
        yField.setReadOnly(it.value());
        yField.setTypeRef(typeRef);
        yField.setDescription(getDescription());
        yField.setSince(getSince());
        return yField;
      }
    }).toListSequence();
  }

  public abstract YCardinality getCardinality();

  public String getSince() {
    return since;
  }

  public void setSince(String since) {
    this.since = since;
  }

  public Map<AccessControlDomain, Boolean> getAccess() {
    return access;
  }

  /**
   * Each call replaces the map rather than merging into it. A key that is not the name of an
   * AccessControlDomain constant makes valueOf throw IllegalArgumentException.
   */
  public void setAccess(Map<String, Boolean> access) {
    this.access = MapSequence.fromMap(new HashMap<AccessControlDomain, Boolean>());
    MapSequence.fromMap(access).visitAll(new IVisitor<IMapping<String, Boolean>>() {
      public void visit(IMapping<String, Boolean> it) {
        MapSequence.fromMap(BasePropertyProvider.this.access).put(AccessControlDomain.valueOf(it.key()), it.value());
      }
    });
    // When IMPORT is not given it takes WORKFLOW's setting, so {WORKFLOW=true} becomes
    // {WORKFLOW=true, IMPORT=true}.
    if (!(MapSequence.fromMap(this.access).containsKey(AccessControlDomain.IMPORT))) {
      MapSequence.fromMap(this.access).put(AccessControlDomain.IMPORT, MapSequence.fromMap(this.access).get(AccessControlDomain.WORKFLOW));
    }
  }
}
