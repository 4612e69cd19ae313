/*
 * Resolves script values whose field type is a single, non-collection type named by a string.
 * unwrap converts a script value to the Java class that the access-control bean reports for that
 * type name, using Rhino coercion. Property lookups go to a shared utility bean keyed by the same
 * type name. Both beans are fetched from the service locator on each call, so nothing is cached
 * between calls.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.scripts.ydata.ICustomFieldAccessControl;

import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.NativeJavaObject;

public class SimpleValueResolver extends ValueResolverImpl implements TypedValueResolver {

    protected String typeName;

    public SimpleValueResolver(IterableWrapperFactory iterableWrapperFactory, String typeName) {
        super(iterableWrapperFactory);
        this.typeName = typeName;
    }

    @Override
    public Class getType() {
        // The class is looked up again on every call, so it follows whatever the access-control
        // service reports for the type name at that moment.
        return ((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getPrimitive(typeName).getTypeClass();
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isPrimitive() {
        return true;
    }

    public boolean isMultiple() {
        return false;
    }

    @Override
    public Object unwrap(Object wrapper) {
        if(wrapper == null) return null;
        // Null returns before getType, so a null value never triggers the bean lookup.
        return coerce(getType(), wrapper);
    }

    @Nullable
    public PropertyValueResolver resolveProperty(String name) {
        // The utility takes an entity between the factory and the type name; null is passed there.
        return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(iterableWrapperFactory, null, typeName, name);
    }

    private static Object coerce(Class targetType, Object sourceValue) {
        // A null target class leaves the value unchanged. Otherwise Rhino's coerceType converts
        // it, for example a script number into the requested numeric class.
        if (targetType == null || sourceValue == null) return sourceValue;
        Object targetValue = NativeJavaObject.coerceType(targetType, sourceValue);
        return targetValue;
    }

}
