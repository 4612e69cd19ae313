/*
 * A single mutable property reference to the scriptPackage property of XdPluginResource, which
 * holds an XdPlugin. The accessors cast the receiver and forward to the property.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PluginExtensionsResourcesClosure2 : MutablePropertyReference1Impl(XdPluginResource::class.java, "scriptPackage", "getScriptPackage()Ljetbrains/youtrack/core/app/XdPlugin;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdPluginResource).scriptPackage
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPluginResource).scriptPackage = value as XdPlugin
    }
}
