/*
 * Describes a marketplace app for REST output, including its installed counterpart and any pending
 * update.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class MarketplaceAppData : SingletonEntity() {

    var marketplaceId by integer()

    var name by string()

    var packageName by string()

    var description by string()

    var icon by string()

    var link by string()

    var vendorUrl by string()

    var vendorName by string()

    var vendorEmail by string()

    /**
     * Unlike the delegated fields above, these three are plain properties with defaults of an
     * empty list and null.
     */
    var tags: List<String> = ArrayList()

    var alreadyInstalledApp: App? = null

    var updateInfo: MarketplaceAppUpdateData? = null

    /**
     * Either permission is enough for the logged-in user; lacking both, the data is not
     * accessible.
     */
    override fun isAccessible(): Boolean {
        return security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT) ||
            security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
    }
}
