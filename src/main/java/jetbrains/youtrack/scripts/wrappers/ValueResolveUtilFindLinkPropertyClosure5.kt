/*
 * Mutable property reference to XdIssueLinkPrototype.targetToSource; get and set cast the untyped
 * receiver to XdIssueLinkPrototype, so other receivers throw.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ValueResolveUtilFindLinkPropertyClosure5 : MutablePropertyReference1Impl(
        XdIssueLinkPrototype::class.java, "targetToSource", "getTargetToSource()Ljava/lang/String;", 0) {
    override fun get(receiver0: Any?): Any? = (receiver0 as XdIssueLinkPrototype).targetToSource

    /**
     * The value must be a non-null String, or the cast throws.
     */
    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as XdIssueLinkPrototype).targetToSource = value as String
    }
}
