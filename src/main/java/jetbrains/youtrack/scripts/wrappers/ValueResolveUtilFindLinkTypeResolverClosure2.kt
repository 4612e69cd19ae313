/*
 * Mutable property reference to XdIssueLinkPrototype.localizedName; get and set cast the untyped
 * receiver to XdIssueLinkPrototype, so other receivers throw.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ValueResolveUtilFindLinkTypeResolverClosure2 : MutablePropertyReference1Impl(
        XdIssueLinkPrototype::class.java, "localizedName", "getLocalizedName()Ljava/lang/String;", 0) {
    override fun get(receiver0: Any?): Any? = (receiver0 as XdIssueLinkPrototype).localizedName

    /**
     * The value must be a non-null String, or the cast throws.
     */
    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as XdIssueLinkPrototype).localizedName = value as String
    }
}
