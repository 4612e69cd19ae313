/*
 * Derives an attribute's reference type and its referred entity type name from the declaration.
 * The cast in attributeType throws when the declared type is not a reference type.
 */
package jetbrains.youtrack.scripts.persistent

interface PluggedReferenceAttributeMixin {
    val declaration: XdPluggedAttributeDeclaration

    val attributeType: XdPluggedReferenceAttributeType<*, XdPluggedAttribute<*>>
        get() = declaration.attributeType as XdPluggedReferenceAttributeType<*, XdPluggedAttribute<*>>

    val referredEntityType: String
        get() = attributeType.valueTypeName
}
