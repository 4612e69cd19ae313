/*
 * Implements by hand a mutable property reference that reads and writes the login of a receiver
 * cast to XdUser.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to the XdUser.login property
internal object RequirableEntitiesListenerMeaningfulPropsClosure : MutablePropertyReference1Impl(
        XdUser::class.java, "login", "getLogin()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as XdUser).login

    /**
     * A receiver that is not an XdUser, or a value that is not a String, fails with
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdUser).login = value as String
    }
}
