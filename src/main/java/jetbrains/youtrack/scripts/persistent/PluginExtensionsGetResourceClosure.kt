/*
 * A single mutable property reference to the path property of XdPluginResource, so code can read
 * or assign a resource path through one reusable handle.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PluginExtensionsGetResourceClosure : MutablePropertyReference1Impl(XdPluginResource::class.java, "path", "getPath()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdPluginResource).path
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPluginResource).path = value as String
    }
}
