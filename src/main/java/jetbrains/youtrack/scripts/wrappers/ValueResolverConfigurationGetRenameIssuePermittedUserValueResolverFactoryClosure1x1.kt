/*
 * Singleton property reference that reads an XdIssue's permittedUser query, with the property name
 * and getter signature exposed to reflection.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to XdIssue.permittedUser
internal object ValueResolverConfigurationGetRenameIssuePermittedUserValueResolverFactoryClosure1x1 : PropertyReference1Impl(
        XdIssue::class.java,
        "permittedUser",
        "getPermittedUser()Lkotlinx/dnq/query/XdMutableQuery;",
        0) {

    override fun get(receiver: Any?): Any? {
        // Any receiver that is not an XdIssue fails this cast with ClassCastException.
        return (receiver as XdIssue).permittedUser
    }
}
