/*
 * A single mutable property reference to the plugin property of XdAppGlobalStorage. Both accessors
 * cast the receiver and forward to the property.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PluginExtensionsGlobalStorageClosure2 : MutablePropertyReference1Impl(XdAppGlobalStorage::class.java, "plugin", "getPlugin()Ljetbrains/youtrack/core/app/XdPlugin;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdAppGlobalStorage).plugin
    }

    /**
     * A null or non-XdPlugin value fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdAppGlobalStorage).plugin = value as XdPlugin
    }
}
