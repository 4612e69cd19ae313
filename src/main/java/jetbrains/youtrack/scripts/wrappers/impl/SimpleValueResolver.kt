/*
 * Converts values coming from scripts into the Java class of a named primitive type, and never
 * reports itself as multi-valued. Script values go through the polyglot conversion first, then
 * direct instances, numeric conversion and string conversion act as fallbacks. Properties of such
 * values are resolved with no project.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import org.graalvm.polyglot.Value

/**
 * Resolves values of a primitive type (see [jetbrains.youtrack.scripts.meta.YPrimitiveType]):
 * a value coming from a script is converted to the Java class of the type.
 */
open class SimpleValueResolver(
        iterableWrapperFactory: IterableWrapperFactory?,
        override val typeName: String
) : ValueResolverImpl(iterableWrapperFactory), TypedValueResolver {

    /**
     * The type is looked up again on each access. The double !! throws if the type name is not
     * registered or its primitive has no class.
     */
    override val type: Class<*>
        get() = customFieldsAccessControl.getPrimitive(typeName)!!.typeClass!!

    override val isPrimitive: Boolean get() = true

    override val isMultiple: Boolean get() = false

    override fun unwrap(wrappedValue: Any?): Any? {
        if (wrappedValue == null) return null
        // Null never reaches coerce from here. Any other value is coerced to the class looked up
        // for typeName.
        return coerce(type, wrappedValue)
    }

    override fun resolveProperty(name: String): PropertyValueResolver? {
        return valueResolveUtil.getPropertyValueResolver(iterableWrapperFactory, null, typeName, name)
    }

    companion object {
        /**
         * The checks run in this order. A polyglot Value is handed to as(). A value that is
         * already an instance of the target passes through. A Number is converted between the
         * boxed Int, Long, Double and Float classes, so 3.7 asked for as Int gives 3, since toInt
         * truncates. Any value asked for as String becomes its toString(). Anything else is
         * returned unchanged, even if it does not match the target.
         */
        private fun coerce(targetType: Class<*>?, sourceValue: Any?): Any? {
            if (targetType == null || sourceValue == null) return sourceValue
            if (sourceValue is Value) {
                // A null-like script value gives null instead of being passed to as().
                return if (sourceValue.isNull) null else sourceValue.`as`(targetType)
            }
            if (targetType.isInstance(sourceValue)) return sourceValue
            if (sourceValue is Number) {
                when (targetType) {
                    // These branches match only the boxed classes, such as java.lang.Integer. A
                    // primitive int class would not match them, and the number would be returned
                    // as it is.
                    Int::class.javaObjectType -> return sourceValue.toInt()
                    Long::class.javaObjectType -> return sourceValue.toLong()
                    Double::class.javaObjectType -> return sourceValue.toDouble()
                    Float::class.javaObjectType -> return sourceValue.toFloat()
                }
            }
            if (targetType == String::class.java) return sourceValue.toString()
            return sourceValue
        }
    }
}
