/*
 * A hand-written property reference to XdIssue.deleted that reads and writes the flag through an
 * untyped receiver.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Property reference to XdIssue::deleted
internal object ReferencePropertyValueResolverGetTargetClosure : MutablePropertyReference1Impl(XdIssue::class.java,"deleted","getDeleted()Z",0) {
    override fun get(receiver: Any?): Any? = (receiver as XdIssue).deleted

    /**
     * A null or non-Boolean value fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdIssue).deleted = value as Boolean
    }
}
