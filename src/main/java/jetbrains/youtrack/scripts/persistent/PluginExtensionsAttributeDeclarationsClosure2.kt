/*
 * A single mutable property reference to the plugin property of XdPluggedAttributeDeclaration,
 * usable as a generic property handle. Get and set cast the receiver and delegate to that
 * property.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PluginExtensionsAttributeDeclarationsClosure2 : MutablePropertyReference1Impl(XdPluggedAttributeDeclaration::class.java, "plugin", "getPlugin()Ljetbrains/youtrack/core/app/XdPlugin;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdPluggedAttributeDeclaration).plugin
    }

    /**
     * A value that is not an XdPlugin, null included, fails the cast and throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPluggedAttributeDeclaration).plugin = value as XdPlugin
    }
}
