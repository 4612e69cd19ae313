/*
 * Declares the long kind of plugged attribute as a transient-store singleton. Its convertValue
 * widens or narrows numbers to Long and throws the assignment error for any other non-null value.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdPluggedAttributeLongType(entity: Entity) : XdPluggedAttributeType<Long, XdPluggedLongAttribute>(entity) {
    companion object : XdSingletonEntityType<XdPluggedAttributeLongType>("PluggedAttributeLongType", TransientStoreContainer) {
        override fun XdPluggedAttributeLongType.initSingleton() {}
    }

    override val attributeDnqType: XdPluggedLongAttribute.Companion
        get() = XdPluggedLongAttribute
    override val valueType: Class<Long> = Long::class.javaObjectType
    override val valueTypeName: String
        get() = "long"

    /**
     * Float and Double are truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2. NaN
     * becomes 0, and values past the Long range clamp to its minimum or maximum.
     */
    override fun convertValue(value: Any?, declaration: XdPluggedAttributeDeclaration) =
            when (value) {
                is Long -> value
                is Byte -> value.toLong()
                is Short -> value.toLong()
                is Int -> value.toLong()
                is Float -> value.toLong()
                is Double -> value.toLong()
                // Null passes through as null.
                null -> null
                else -> throw XdPluggedAttributeDeclaration.createException("XdPluggedAttributeType.Error_assigning_value_{0}_to_attribute_{1}_Expected_type_is_{2}_actual_type_is_{3}",
                        value.toString(), declaration.name, valueTypeName, value.javaClass.simpleName)
            }
}
