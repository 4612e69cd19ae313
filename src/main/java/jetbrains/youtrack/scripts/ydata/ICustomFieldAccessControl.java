package jetbrains.youtrack.scripts.ydata;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.exodus.entitystore.Entity;

public interface ICustomFieldAccessControl {

    List<YType> getYTypes(AccessControlDomain domain, boolean showHidden);

    YClazz getYClazz(String clazzName, AccessControlDomain domain);

    YPrimitiveType getPrimitive(String fieldType);

    YProject loadProject(Entity entity, Map<String, YBundle> overriddenBundles);

    /**
     * Load default project with overridden bundles
     */
    YProject loadProjectDefaults(Map<String, YBundle> overriddenBundles);
}
