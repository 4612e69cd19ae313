package jetbrains.youtrack.scripts.marketplace

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Resolves the marketplace id of an app that is bundled with YouTrack by the app name.
 */
interface MarketplaceIdResolver {
    fun resolve(appName: String): Int?
}

val marketplaceIdResolver: MarketplaceIdResolver
    get() = ServiceLocator.getBean("inMemoryMarketplaceIdResolver") as MarketplaceIdResolver
