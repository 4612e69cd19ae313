/*
 * Property provider whose generated fields have zero-to-one cardinality, so each one describes at
 * most one value.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YCardinality;

public class PermittedGroupFieldProvider extends BasePropertyProvider {

  @Override
  public YCardinality getCardinality() {
    return YCardinality._0_1;
  }
}
