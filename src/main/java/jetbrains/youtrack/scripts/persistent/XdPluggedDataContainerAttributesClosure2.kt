/*
 * Exposes an attribute's container as a reusable mutable property reference, whose get and set
 * cast the untyped receiver and value and access the container property directly.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdPluggedDataContainerAttributesClosure2 : MutablePropertyReference1Impl(
        XdPluggedAttribute::class.java,
        "container",
        "getContainer()Ljetbrains/youtrack/scripts/persistent/XdPluggedDataContainer;",
        0) {
    override fun get(receiver: Any?) = (receiver as XdPluggedAttribute<*>).container

    /**
     * A receiver or value of another type, or a null value, fails the cast and throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPluggedAttribute<*>).container = value as XdPluggedDataContainer
    }
}
