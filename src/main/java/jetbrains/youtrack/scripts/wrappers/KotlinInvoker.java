/*
 * Contract for calling a described method on a target with arguments, and for finding the stored
 * entity behind an enum element description.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.meta.YEnumElement;
import jetbrains.youtrack.scripts.meta.YMethod;

public interface KotlinInvoker {
  Object invoke(YMethod method, Object target, Object... params);

  Entity getEnumElement(YEnumElement yEnumElement);
}
