/*
 * Contract for marketplace apps: installing them, fetching app info and links, attaching
 * marketplace data to a plugin, and filling in new updates.
 */
package jetbrains.youtrack.scripts.marketplace

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.gaprest.app.MarketplaceAppData

interface AppRepositoryService {
    fun install(marketplaceId: Int?, updateId: Int?): XdPlugin
    fun appInfo(marketplaceId: Int, updateId: Int?): MarketplaceAppData
    fun getMarketplaceLink(marketplaceId: Int): String
    fun addMarketplaceData(app: XdPlugin)
    fun fillNewUpdates()
}
