package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YEnumElement;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.exodus.entitystore.Entity;

public interface KotlinInvoker {
  Object invoke(YMethod method, Object target, Object... params);

  Entity getEnumElement(YEnumElement yEnumElement);
}
