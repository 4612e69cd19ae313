/*
 * Persistent dashboard with an owner, read and update grants for users and groups, and per-user
 * pinning. New instances get a random UUID, and the logged-in user as owner, before the caller's
 * init block runs, so init can override both. Pin state lives in each user's pin box.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import java.util.UUID
import jetbrains.charisma.persistent.usages.localId
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.EntityContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.persistent.XdPinBox
import jetbrains.youtrack.persistent.pinBox
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.contains

open class XdDashboard(entity: Entity) : XdAbstractDashboard(entity), EntityContainer<Entity> {

    companion object : XdNaturalEntityType<XdDashboard>("Dashboard", TransientStoreContainer) {
        override fun new(init: XdDashboard.() -> Unit): XdDashboard {
            return super.new {
                uuid = UUID.randomUUID().toString()
                // With no logged-in user the owner stays unset here, so init must set it, because
                // xdLink1 is a required link.
                loggedInUserOrNull?.let { owner = it }
                init()
            }
        }
    }

    override val wrappedEntity: Entity?
        get() = entity

    override val entityLocalId: Long
        get() = localId

    var uuid by xdStringProp()

    var name by xdRequiredStringProp()

    /**
     * Deleting the dashboard clears this link, and deleting the owning user deletes the dashboard.
     */
    var owner by xdLink1(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Deleting a user or group only drops it from these grant sets and leaves the dashboard in
     * place.
     */
    open val permittedReadUsers by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    open val permittedReadGroups by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    open val permittedUpdateUsers by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    open val permittedUpdateGroups by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * A user without a pin box counts as not pinned.
     */
    fun isPinned(user: XdUser = loggedInUser): Boolean = user.pinBox?.pinnedDashboards?.contains(this) ?: false

    /**
     * Unpinning never creates a pin box, while pinning finds or creates one first.
     */
    fun setPinned(pinned: Boolean, user: XdUser = loggedInUser) {
        if (!pinned) {
            user.pinBox?.pinnedDashboards?.remove(this)
        } else {
            XdPinBox.findOrNew(user).pinnedDashboards.add(this)
        }
    }
}
