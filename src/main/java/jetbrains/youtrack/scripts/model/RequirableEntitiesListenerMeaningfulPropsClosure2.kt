/*
 * Implements by hand a mutable property reference that reads and writes the name of a receiver
 * cast to XdUserGroup.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to the XdUserGroup.name property
internal object RequirableEntitiesListenerMeaningfulPropsClosure2 : MutablePropertyReference1Impl(
        XdUserGroup::class.java, "name", "getName()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as XdUserGroup).name

    /**
     * A receiver that is not an XdUserGroup, or a value that is not a String, fails with
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdUserGroup).name = value as String
    }
}
