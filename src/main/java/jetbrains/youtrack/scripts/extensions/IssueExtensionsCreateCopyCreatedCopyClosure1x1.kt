/*
 * One-argument callback that passes the captured source issue and each issue it receives to
 * copyProperties.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.core.persistent.issue.XdIssue

internal class IssueExtensionsCreateCopyCreatedCopyClosure1x1(private val source: XdIssue) : (XdIssue) -> Unit {

    override fun invoke(copy: XdIssue) {
        copyProperties(source, copy)
    }

}
