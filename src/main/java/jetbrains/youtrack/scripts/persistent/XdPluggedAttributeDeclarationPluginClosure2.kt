package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlin.jvm.internal.PropertyReference1Impl

// The owner is the file facade class holding the top-level XdPlugin.attributeDeclarations extension.
internal object XdPluggedAttributeDeclarationPluginClosure2 : PropertyReference1Impl(Class.forName("jetbrains.youtrack.scripts.persistent.PluginExtensionsKt"), "attributeDeclarations", "getAttributeDeclarations(Ljetbrains/youtrack/core/app/XdPlugin;)Lkotlinx/dnq/query/XdMutableQuery;", 1) {
    /**
     * Read-only handle with no setter. A receiver that is not an XdPlugin throws
     * ClassCastException.
     */
    override fun get(receiver: Any?): kotlin.Any? = (receiver as XdPlugin).attributeDeclarations
}
