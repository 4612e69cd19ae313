/*
 * Mutable property reference to XdIssueLinkPrototype.localizedTargetToSource; get and set cast the
 * untyped receiver to XdIssueLinkPrototype, so a null or foreign receiver throws.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ValueResolveUtilFindLinkPropertyClosure6 : MutablePropertyReference1Impl(
        XdIssueLinkPrototype::class.java, "localizedTargetToSource",
        "getLocalizedTargetToSource()Ljava/lang/String;", 0) {
    override fun get(receiver0: Any?): Any? = (receiver0 as XdIssueLinkPrototype).localizedTargetToSource

    /**
     * The value must be a non-null String; null or any other type makes the cast throw.
     */
    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as XdIssueLinkPrototype).localizedTargetToSource = value as String
    }
}
