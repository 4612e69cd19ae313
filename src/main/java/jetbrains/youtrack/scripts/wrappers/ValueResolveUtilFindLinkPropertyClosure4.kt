/*
 * Mutable property reference to XdIssueLinkPrototype.directed; get returns the flag boxed as Any,
 * and both accessors cast the receiver.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ValueResolveUtilFindLinkPropertyClosure4 : MutablePropertyReference1Impl(
        XdIssueLinkPrototype::class.java, "directed", "getDirected()Z", 0) {
    override fun get(receiver0: Any?): Any? = (receiver0 as XdIssueLinkPrototype).directed

    /**
     * The value must be a non-null Boolean, or the cast throws.
     */
    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as XdIssueLinkPrototype).directed = value as Boolean
    }
}
