/*
 * Declares the metadata lookups that scripts rely on. It lists the types visible in an access
 * domain, finds a class by name, and maps a field type name to a primitive type. It also loads
 * project metadata from an entity or from defaults, with bundles keyed by name overriding stored
 * ones.
 */
package jetbrains.youtrack.scripts.ydata;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.access.AccessControlDomain;
import jetbrains.youtrack.scripts.meta.YBundle;
import jetbrains.youtrack.scripts.meta.YClazz;
import jetbrains.youtrack.scripts.meta.YPrimitiveType;
import jetbrains.youtrack.scripts.meta.YProject;
import jetbrains.youtrack.scripts.meta.YType;

public interface ICustomFieldAccessControl {

    List<YType> getYTypes(AccessControlDomain domain, boolean showHidden);

    YClazz getYClazz(String clazzName, AccessControlDomain domain);

    /**
     * SimpleValueResolver calls this to obtain the Java class that values of the named field type
     * are coerced to.
     */
    YPrimitiveType getPrimitive(String fieldType);

    YProject loadProject(Entity entity, Map<String, YBundle> overriddenBundles);

    /**
     * Load default project with overridden bundles
     */
    YProject loadProjectDefaults(Map<String, YBundle> overriddenBundles);
}
