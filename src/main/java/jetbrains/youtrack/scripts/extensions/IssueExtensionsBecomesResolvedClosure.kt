/*
 * Exposes XdIssue's nullable Long property resolved as a mutable property reference object; get
 * and set cast the receiver to XdIssue and the value to Long?, throwing ClassCastException
 * otherwise.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to the XdIssue.resolved property
internal object IssueExtensionsBecomesResolvedClosure : MutablePropertyReference1Impl(
        XdIssue::class.java, "resolved", "getResolved()Ljava/lang/Long;", 0
) {

    override fun get(issue: Any?): Any? = (issue as XdIssue).resolved

    override fun set(issue: Any?, value: Any?) {
        (issue as XdIssue).resolved = value as Long?
    }
}
