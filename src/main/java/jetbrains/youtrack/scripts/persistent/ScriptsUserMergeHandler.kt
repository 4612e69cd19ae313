/*
 * Moves the updatedBy reference of plugins and plugin entries away from a user who is merged or
 * deleted. On a merge the records point to the surviving user. On a deletion they point to the
 * shared deleted-user placeholder.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdDeletedUser
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class ScriptsUserMergeHandler : UserMergeHandler {

    override val priority: Int = 10000

    override fun userMerged(from: XdUser, into: XdUser) {
        XdPlugin.query(XdPlugin::updatedBy eq from).asIterable().forEach {
            it.updatedBy = into
        }

        XdPluginEntry.query(XdPluginEntry::updatedBy eq from).asIterable().forEach {
            it.updatedBy = into
        }
    }

    /**
     * The successor is ignored here, so deleted authorship is never credited to a real account.
     */
    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        val deletedUser = XdDeletedUser.get()

        XdPlugin.query(XdPlugin::updatedBy eq deleted).asIterable().forEach {
            it.updatedBy = deletedUser
        }

        XdPluginEntry.query(XdPluginEntry::updatedBy eq deleted).asIterable().forEach {
            it.updatedBy = deletedUser
        }
    }
}
