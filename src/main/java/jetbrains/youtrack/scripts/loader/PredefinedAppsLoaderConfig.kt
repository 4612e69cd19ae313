/*
 * Registers a Spring bean that builds the predefined apps loader around an injected marketplace id
 * resolver.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.scripts.marketplace.MarketplaceIdResolver
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class PredefinedAppsLoaderConfig {
    /**
     * The explicit name matches the string the top-level accessor looks up.
     */
    @Bean(name = ["predefinedAppsLoader"])
    open fun predefinedAppsLoader(marketplaceIdResolver: MarketplaceIdResolver) =
        PredefinedAppsLoader(marketplaceIdResolver)
}
