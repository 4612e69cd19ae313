/*
 * Wraps the marketplace's HTTP endpoints behind MarketplaceApi: plugin and update records are
 * plain JSON GETs, archives are streamed downloads, and update searches are GraphQL queries posted
 * to one endpoint. Each call builds its URL from jetBrainsMarketplaceBaseUrl, sends it through the
 * shared Jersey client, and runs checkResponseStatus before reading the body. An error status
 * therefore becomes a MarketplaceClientException before any entity is read. GraphQL replies are
 * read into the nested Data/Updates/Update classes, and each Update becomes a
 * MarketplacePluginUpdate.
 */
package jetbrains.youtrack.scripts.marketplace

import java.io.InputStream
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.youtrack.app.MarketplaceApi
import jetbrains.youtrack.app.MarketplacePlugin
import jetbrains.youtrack.app.MarketplacePluginUpdate
import jetbrains.youtrack.app.jetBrainsMarketplaceBaseUrl
import jetbrains.youtrack.core.comparators.Version
import jetbrains.youtrack.rest.JacksonObjectMapperProvider
import org.glassfish.jersey.apache.connector.ApacheClientProperties
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider
import org.glassfish.jersey.client.ClientConfig
import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.uri.UriComponent
import org.springframework.stereotype.Component

@Component("jetBrainsMarketplaceClient")
class JetBrainsMarketplaceClient(private val httpClient: Client = buildClient()) : MarketplaceApi {
  override fun downloadArchive(updateId: Int, instanceUuid: String): InputStream {
    val response = httpClient.target(jetBrainsMarketplaceBaseUrl)
      .path("plugin")
      .path("download")
      .queryParam("updateId", UriComponent.encodeTemplateNames(updateId.toString()))
      .queryParam("uuid", UriComponent.encodeTemplateNames(instanceUuid))
      .property(ClientProperties.FOLLOW_REDIRECTS, true)
      .request("application/zip")
      .get()

    checkResponseStatus(response, "Failed to download plugin archive from marketplace")

    // The caller owns the returned stream and must close it, since closing it is what releases the
    // open response.
    return response.readEntity(InputStream::class.java)
  }

  override fun fetchPlugin(pluginId: Int): MarketplacePlugin {
    val response = httpClient.target(jetBrainsMarketplaceBaseUrl)
      .path("api")
      .path("plugins")
      .path(pluginId.toString())
      .request(MediaType.APPLICATION_JSON_TYPE)
      .get()

    checkResponseStatus(response, "Failed to fetch app info from marketplace")

    return response.readEntity(MarketplacePlugin::class.java)
  }

  override fun fetchPluginUpdate(updateId: Int): MarketplacePluginUpdate {
    val response = httpClient.target(jetBrainsMarketplaceBaseUrl)
      .path("api")
      .path("updates")
      .path(updateId.toString())
      .request(MediaType.APPLICATION_JSON_TYPE)
      .get()

    checkResponseStatus(response, "Failed to fetch app update info from marketplace")

    return response.readEntity(MarketplacePluginUpdate::class.java)
  }

  override fun searchPluginUpdates(apps: List<String>,
                          youTrackVersion: String?,
                          offset: Int?,
                          limit: Int?): List<MarketplacePluginUpdate> {
    // Null stays null, so the search then carries no compatibility filter.
    val marketplaceVersionCriteria = convertYouTrackVersion(youTrackVersion)

    val query = buildSearchUpdatesQuery(apps, marketplaceVersionCriteria, offset, limit)

    val response = httpClient.target(jetBrainsMarketplaceBaseUrl)
      .path("api")
      .path("search")
      .path("graphql")
      .request(MediaType.APPLICATION_JSON_TYPE)
      .post(Entity.entity(GraphqlRequest(query), MediaType.APPLICATION_JSON_TYPE))

    checkResponseStatus(response, "Failed to search plugin updates in marketplace")

    // A reply with no data or no updates block gives an empty list rather than an error.
    return response.readEntity(MarketplacePluginUpdatesResponse::class.java).data?.updates?.updates?.map { it.convert() } ?: listOf()
  }

  override fun searchPluginUpdate(appName: String, version: String): MarketplacePluginUpdate? {
    val query = buildFindUpdateQuery(appName, version)

    val response = httpClient.target(jetBrainsMarketplaceBaseUrl)
      .path("api")
      .path("search")
      .path("graphql")
      .request(MediaType.APPLICATION_JSON_TYPE)
      .post(Entity.entity(GraphqlRequest(query), MediaType.APPLICATION_JSON_TYPE))

    checkResponseStatus(response, "Failed to search plugin update in marketplace by pluginXmlId=$appName and version=$version")

    // Only the first match is converted; an empty or missing result gives null.
    return response.readEntity(MarketplacePluginUpdatesResponse::class.java).data?.updates?.updates?.firstOrNull()?.convert()
  }

  override fun resolveHost(linkPath: String?): String? {
    // The link is joined to the base URL as is, with no separator added, so it must already carry
    // its leading slash.
    return if (linkPath != null) {
      "$jetBrainsMarketplaceBaseUrl$linkPath"
    } else {
      null
    }
  }

  /**
   * ex. "2020.3.100" -> 202003000100
   */
  private fun convertYouTrackVersion(version: String?): Long? {
    if (version == null) return null

    val parsedVersion = Version.fromString(version)

    // Minor is worth 1,000,000 and patch is added as is, so "2021.1.5" gives 202,101,000,005; the
    // encoding stays unambiguous only while minor is below 100 and patch below 1,000,000.
    return parsedVersion.major.toLong() * 100_000_000 + parsedVersion.minor.toLong() * 1_000_000 + parsedVersion.patch
  }

  private fun buildSearchUpdatesQuery(pluginXmlIds: List<String>,
                                      youTrackVersion: Long?,
                                      offset: Int? = 0,
                                      limit: Int? = 20): String {

    val ids = pluginXmlIds
      .joinToString(", ", transform = JetBrainsMarketplaceClientBuildSearchUpdatesQueryIdsClosure)

    // The same encoded number is both the lower and upper bound of the compatibility range, so the
    // filter is pinned to that one version; when it is absent the line is an empty string.
    val versionFilter = if (youTrackVersion != null) """
      compatibility: {range: {gte: $youTrackVersion, lte: $youTrackVersion}},
    """.trimIndent()
    else ""

    return """
            {
              updates(search:{
                filters: [
                  {field: "xmlId", value: [${ids}]},
                  {field: "products", value: "youtrack_app"}
                ],
                $versionFilter
                collapseField: PLUGIN_ID,
                max: $limit,
                offset: $offset
              })
              {
                total, updates{id, xmlId, pluginId, version, cdate}
              }
            }
        """.trimIndent()
  }

  /**
   * Builds a query filtered on both xmlId and version; unlike the search query, it has no product
   * filter and no paging.
   */
  private fun buildFindUpdateQuery(pluginXmlId: String, version: String): String {
    // escape backslashes and quotes so the values stay inside the GraphQL string literals
    val escapedXmlId = pluginXmlId.replace("\\", "\\\\").replace("\"", "\\\"")
    // Backslashes are doubled first, so the backslashes added for quotes are not doubled a second
    // time.
    val escapedVersion = version.replace("\\", "\\\\").replace("\"", "\\\"")

    return """
            {
              updates(search:{
                filters: [
                  {field: "xmlId", value: "$escapedXmlId"},
                  {field: "version", value: "$escapedVersion"}
                ]
              })
              {
                total, updates{id, xmlId, pluginId, version, cdate}
              }
            }
        """.trimIndent()
  }

  private fun checkResponseStatus(response: Response, message: String) {
    // Any status outside the 2xx family fails, including 3xx responses that were not followed.
    if (response.statusInfo.family != Response.Status.Family.SUCCESSFUL) {
      val errorMessage = if (response.hasEntity()) {
        // If the body has no message field, the interpolated text becomes the word null.
        response.readEntity(MarketplaceError::class.java).message
      } else {
        ""
      }
      // The exception text joins the caller's message, the numeric status and the server's
      // message, for example "...: 404 not found".
      throw MarketplaceClientException("$message: ${response.status} $errorMessage")
    }
  }

  data class MarketplacePluginUpdatesResponse(val data: Data? = null)
  data class Data(val updates: Updates? = null)
  data class Updates(val total: Int? = null, val updates: List<Update> = listOf())
  data class Update(val id: String? = null,
                    val pluginId: String? = null,
                    val xmlId: String? = null,
                    val version: String? = null,
                    val cdate: Long? = null) {
    fun convert(): MarketplacePluginUpdate = MarketplacePluginUpdate(
      id?.toInt(),
      pluginId?.toInt(),
      xmlId,
      version,
      cdate
    )
  }

  data class GraphqlRequest(val query: String)
  data class MarketplaceError(val statusCode: Int? = null, val message: String? = null)

  companion object {
    private const val VERSION_MINOR_LENGTH = 100
    private const val VERSION_PATCH_LENGTH = 1_000_000

    private fun buildClient(): Client {
      // Cookies are disabled, so no session state carries over between calls; the async pool has 2
      // threads on hosted installs and 1 otherwise.
      val builder = ClientBuilder.newBuilder()
        .withConfig(ClientConfig().connectorProvider(ApacheConnectorProvider()))
        .register(JacksonObjectMapperProvider::class.java)
        .register(JacksonFeature::class.java)
        .property(ApacheClientProperties.DISABLE_COOKIES, true)
        .property(ClientProperties.ASYNC_THREADPOOL_SIZE, if (ConfigurationUtil.isYoutrackHosted()) 2 else 1)

      val sslContext = SSLContext.getInstance("TLSv1.2")
      // With null key and trust managers, the JSSE defaults are used, so server certificates are
      // checked against the JVM's default trust store.
      sslContext.init(null, null, SecureRandom())
      return builder.sslContext(sslContext).build()
    }
  }
}
