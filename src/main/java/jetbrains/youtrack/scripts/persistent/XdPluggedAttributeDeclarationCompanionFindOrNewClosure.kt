/*
 * An initializer that is handed a declaration, either found or newly created, and stamps it with
 * the captured plugin, entity type, name and value type.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin

internal class XdPluggedAttributeDeclarationCompanionFindOrNewClosure(private val type: XdPluggedAttributeType<*, XdPluggedAttribute<*>>,
                                                                      private val plugin: XdPlugin,
                                                                      private val name: String,
                                                                      private val entityType: String) : (XdPluggedAttributeDeclaration) -> Unit {
    override fun invoke(findOrNew: XdPluggedAttributeDeclaration) {
        // This check runs before the assignments below, which would otherwise overwrite the stored
        // type; an existing declaration with a different type is refused, while a new one skips
        // the check.
        if (!findOrNew.isNew && findOrNew.attributeType != type) {
            throw XdPluggedAttributeDeclaration.createException("XdPluggedAttributeDeclaration.Attribute_declaration_conflict_in_plugin_{0}_Attribute_{1}_for_entity_type_{2}_has_type_{3}_newly_declared_type_is_{4}",
                    plugin.name, name, entityType, findOrNew.attributeType.valueTypeName, type.valueTypeName)
        }
        findOrNew.plugin = plugin
        findOrNew.extendedEntityType = entityType
        findOrNew.name = name
        findOrNew.attributeType = type
    }
}
