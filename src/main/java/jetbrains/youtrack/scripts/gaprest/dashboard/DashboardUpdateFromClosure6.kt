/*
 * A mutable property reference to a dashboard's owner; get and set both cast the receiver to
 * Dashboard.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.charisma.persistence.user.User

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to Dashboard.owner
internal object DashboardUpdateFromClosure6 :
    MutablePropertyReference1Impl(Dashboard::class.java, "owner", "getOwner()Ljetbrains/charisma/persistence/user/User;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Dashboard).owner

    /**
     * The value is cast to a non-null User, so setting null throws instead of clearing the owner.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Dashboard).owner = value as User
    }
}
