/*
 * Describes a setting by its name and plugged attribute type, with an optional declaration.
 * Equality and hashing use only name and type, so two prototypes that differ only in declaration
 * match in sets and maps.
 */
package jetbrains.youtrack.scripts.attributes.service

import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType

data class SettingPrototype(val name: String,
                            val attributeType: XdPluggedAttributeType<*, XdPluggedAttribute<*>>,
                            val declaration: XdPluggedAttributeDeclaration? = null) {
    // The declaration is not part of the identity: only name and attribute type are compared
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes also returns false for null, because other?.javaClass is then
        // null.
        if (javaClass != other?.javaClass) return false

        other as SettingPrototype

        if (name != other.name) return false
        if (attributeType != other.attributeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // The hash uses only the two compared fields, keeping it consistent with equals: 31 *
        // name.hashCode() + attributeType.hashCode().
        result = 31 * result + attributeType.hashCode()
        return result
    }
}
