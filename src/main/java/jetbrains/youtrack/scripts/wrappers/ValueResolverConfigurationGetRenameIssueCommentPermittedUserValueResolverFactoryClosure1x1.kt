/*
 * Singleton property reference that reads an XdIssueComment's permittedUser query when get is
 * called, with the property name and getter signature exposed to reflection.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.persistent.XdIssueComment
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to XdIssueComment.permittedUser
internal object ValueResolverConfigurationGetRenameIssueCommentPermittedUserValueResolverFactoryClosure1x1 : PropertyReference1Impl(
        XdIssueComment::class.java,
        "permittedUser",
        "getPermittedUser()Lkotlinx/dnq/query/XdMutableQuery;",
        0) {

    override fun get(receiver: Any?): Any? {
        // Any receiver that is not an XdIssueComment fails this cast with ClassCastException.
        return (receiver as XdIssueComment).permittedUser
    }
}
