/*
 * Declares the double kind of plugged attribute as a transient-store singleton. Before a value is
 * stored, setValue widens any Java numeric type to Double and rejects every other type with a
 * localized error.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdPluggedAttributeDoubleType(entity: Entity) : XdPluggedAttributeType<Double, XdPluggedDoubleAttribute>(entity) {
    companion object : XdSingletonEntityType<XdPluggedAttributeDoubleType>("PluggedAttributeDoubleType", TransientStoreContainer) {
        override fun XdPluggedAttributeDoubleType.initSingleton() {}
    }

    override val attributeDnqType: XdPluggedDoubleAttribute.Companion
        get() = XdPluggedDoubleAttribute
    override val valueType: Class<Double> = Double::class.javaObjectType
    override val valueTypeName: String
        get() = "double"

    override fun convertValue(value: Any?, declaration: XdPluggedAttributeDeclaration) =
            when (value) {
                is Double -> value
                is Float -> value.toDouble()
                is Byte -> value.toDouble()
                is Short -> value.toDouble()
                is Int -> value.toDouble()
                is Long -> value.toDouble()
                // Null is kept and reaches super.setValue unchanged, while a String such as "1.5"
                // is refused rather than parsed.
                null -> null
                else -> throw XdPluggedAttributeDeclaration.createException("XdPluggedAttributeType.Error_assigning_value_{0}_to_attribute_{1}_Expected_type_is_{2}_actual_type_is_{3}",
                        value.toString(), declaration.name, valueTypeName, value.javaClass.simpleName)
            }

    override fun setValue(declaration: XdPluggedAttributeDeclaration, entity: Entity, value: Any?) {
        super.setValue(declaration, entity, convertValue(value, declaration))
    }
}
