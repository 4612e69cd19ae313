/*
 * Spring component that reports priority 10000 and sends both user merges and user deletions to
 * the plugged data merge handler. In each case merge gets the source user first and the target
 * user second.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.charisma.plugin.getPluggedDataMergeHandler
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.stereotype.Component

@Component
class ExternalReferenceUserMergeHandler : UserMergeHandler {
    override val priority: Int
        get() = 10000

    override fun userMerged(from: XdUser, into: XdUser) {
        getPluggedDataMergeHandler().merge(from, into)
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        getPluggedDataMergeHandler().merge(deleted, successor)
    }
}
