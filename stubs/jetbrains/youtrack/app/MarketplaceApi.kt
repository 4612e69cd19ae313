// Stand-in for the host server's marketplace API (jetbrains.youtrack.app): the client interface the module's own
// JetBrainsMarketplaceClient implements, the JSON data it reads from the marketplace, and the marketplace base URL,
// taken from the system property jetbrains.youtrack.apps.marketplace.url.
package jetbrains.youtrack.app

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.InputStream

interface MarketplaceApi {
    fun downloadArchive(updateId: Int, instanceUuid: String): InputStream

    fun fetchPlugin(pluginId: Int): MarketplacePlugin

    fun fetchPluginUpdate(updateId: Int): MarketplacePluginUpdate

    fun searchPluginUpdate(appName: String, version: String): MarketplacePluginUpdate?

    fun searchPluginUpdates(apps: List<String>, youTrackVersion: String?, offset: Int? = 0, limit: Int? = 20): List<MarketplacePluginUpdate>

    fun resolveHost(linkPath: String?): String?
}

@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketplacePlugin(
    var id: Int? = null,
    var xmlId: String? = null,
    var name: String? = null,
    var description: String? = null,
    var icon: String? = null,
    var link: String? = null,
    var vendor: MarketplaceVendor? = null,
    var tags: List<MarketplaceTag>? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketplaceVendor(
    var name: String? = null,
    var publicName: String? = null,
    var email: String? = null,
    var url: String? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketplaceTag(
    var id: Int? = null,
    var name: String? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketplacePluginUpdate(
    var id: Int? = null,
    var pluginId: Int? = null,
    @field:JsonAlias("xmlId")
    var pluginXmlId: String? = null,
    var version: String? = null,
    var cdate: Long? = null
)

val jetBrainsMarketplaceBaseUrl: String
    get() = System.getProperty("jetbrains.youtrack.apps.marketplace.url", "https://plugins.jetbrains.com").trimEnd('/')
