/*
 * An initializer for a freshly created declaration that copies the five captured values onto it.
 * Unlike the find-or-new initializer, it does no conflict check, so it gives no error for a type
 * that differs from an existing declaration's.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin

internal class XdPluggedAttributeDeclarationCompanionNewClosure(private val plugin: XdPlugin,
                                                                private val entityType: String,
                                                                private val name: String,
                                                                private val type: XdPluggedAttributeType<*, XdPluggedAttribute<*>>,
                                                                private val scope: XdAttributeScope?) : (XdPluggedAttributeDeclaration) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(newDeclaration: XdPluggedAttributeDeclaration) {
        newDeclaration.plugin = plugin
        newDeclaration.extendedEntityType = entityType
        newDeclaration.name = name
        newDeclaration.attributeType = type as XdPluggedAttributeType<*, XdPluggedAttribute<*>>
        // A null scope is written as is, so the declaration has no scope.
        newDeclaration.scope = scope
    }
}
