/*
 * Exposes an external reference's data container as a reusable mutable property reference, whose
 * get and set cast the untyped receiver and value and access that property directly.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdPluggedDataContainerExternalReferencesClosure2 : MutablePropertyReference1Impl(
        XdExternalReference::class.java,
        "dataContainer",
        "getDataContainer()Ljetbrains/youtrack/scripts/persistent/XdPluggedDataContainer;",
        0) {
    override fun get(receiver: Any?) =
            (receiver as XdExternalReference).dataContainer

    /**
     * A receiver or value of another type, or a null value, fails the cast and throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdExternalReference).dataContainer = value as XdPluggedDataContainer
    }
}
