/*
 * Maps a fixed set of app package names to marketplace ids for Spring injection under the
 * inMemoryMarketplaceIdResolver name, with lookups answered from that table alone.
 */
package jetbrains.youtrack.scripts.marketplace

import org.springframework.stereotype.Component

@Component("inMemoryMarketplaceIdResolver")
class InMemoryMarketplaceIdResolver : MarketplaceIdResolver {

    private val appToMarketplaceId: Map<String, Int> = mapOf(
        "issue-dashboard-widgets" to 24936,
        "time-tracking-dashboard-widgets" to 24937,
        "project-team-dashboard-widgets" to 24938,
        "report-dashboard-widgets" to 24939,
        "quick-notes" to 24940,
        "agile-dashboard-widgets" to 24941,
        "countdown-widget" to 24942,
        "crowdin-project-status-widget" to 24943,
        "stack-overflow-digest" to 24944,
        "github-commits-widget" to 24945,
        "workflow-health" to 25298,
        "cat-widget" to 25299,
        "votes-histogram" to 25160,
        "article-feedback" to 25149
    )

    /**
     * Returns null for any name not in the table, so the match is exact and case-sensitive.
     */
    override fun resolve(appName: String) = appToMarketplaceId[appName]
}
