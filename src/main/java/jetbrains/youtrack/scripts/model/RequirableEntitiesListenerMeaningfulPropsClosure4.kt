/*
 * Implements by hand a mutable property reference that reads and writes the name of a receiver
 * cast to XdIssueTag.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.persistent.XdIssueTag
import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to the XdIssueTag.name property
internal object RequirableEntitiesListenerMeaningfulPropsClosure4 : MutablePropertyReference1Impl(
        XdIssueTag::class.java, "name", "getName()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as XdIssueTag).name

    /**
     * A receiver that is not an XdIssueTag, or a value that is not a String, fails with
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdIssueTag).name = value as String
    }
}
