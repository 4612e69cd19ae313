/*
 * Mutable property reference to XdIssueLinkPrototype.name; get and set cast the untyped receiver,
 * so other receivers throw.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ValueResolveUtilFindLinkTypeResolverClosure : MutablePropertyReference1Impl(
        XdIssueLinkPrototype::class.java, "name", "getName()Ljava/lang/String;", 0) {
    override fun get(receiver0: Any?): Any? = (receiver0 as XdIssueLinkPrototype).name

    /**
     * The value must be a non-null String, or the cast throws.
     */
    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as XdIssueLinkPrototype).name = value as String
    }
}
