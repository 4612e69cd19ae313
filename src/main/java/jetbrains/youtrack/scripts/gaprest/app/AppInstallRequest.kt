/*
 * Request body for installing a marketplace app, holding the marketplace id, the update id and the
 * package name; any caller may access it.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class AppInstallRequest : SingletonEntity() {
    var marketplaceId by integer()
    var marketplaceUpdateId by integer()
    var packageName: String? by string()

    override fun isAccessible(): Boolean
        = true
}
