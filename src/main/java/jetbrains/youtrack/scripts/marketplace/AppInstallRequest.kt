/*
 * Carries the marketplace and update identifiers for an app install; either may be null.
 */
package jetbrains.youtrack.scripts.marketplace

data class AppInstallRequest(
    val marketplaceId: Int?,
    val updateId: Int?
)
