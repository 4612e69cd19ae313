/*
 * Runs the program's marketplace endpoints against a local MarketplaceServer that serves the app
 * zips written into a temporary folder. Each test writes versioned zips with put, then starts the
 * server through withMarketplace, which points the program at the server's URL by a system
 * property. It then calls info, install and checkUpdates over HTTP, as root or with no user. The
 * tests expect ids in the order the zips are put: the first zip is app 1, update 1, and a later
 * version or another app gets id 2.
 */
package jetbrains.youtrack.scripts

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.file.Files
import jetbrains.youtrack.app.MarketplaceServer
import jetbrains.youtrack.scripts.TestHost.get
import jetbrains.youtrack.scripts.TestHost.importApp
import jetbrains.youtrack.scripts.TestHost.post
import jetbrains.youtrack.scripts.TestHost.zip
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Apps installed and updated from the marketplace, through the started program and a marketplace replacement. */
class MarketplaceTest {
    /**
     * Created with each instance of the class; the marketplace server serves whatever zips are
     * written here.
     */
    private val folder = Files.createTempDirectory("marketplace").toFile()

    private fun json(body: String): JsonNode = ObjectMapper().readTree(body)

    /**
     * The manifest carries the name, the version, a title of "The " plus the name, and vendor
     * Acme; the info assertions read these values back.
     */
    private fun put(name: String, version: String) = File(folder, "$name-$version.zip")
        .writeBytes(zip(mapOf("manifest.json" to """{"name":"$name","version":"$version","title":"The $name","vendor":{"name":"Acme"}}""")))

    /**
     * The user defaults to root; null sends no Authorization header, which the second test expects
     * to end in 403.
     */
    private fun install(marketplaceId: Int, updateId: Int, user: String? = "root") =
        post("admin/apps/marketplace/install", """{"marketplaceId":$marketplaceId,"marketplaceUpdateId":$updateId}""", user)

    /**
     * use closes the server when the block ends, even when it throws, but the URL property stays
     * set, so a later call still goes to the closed server.
     */
    private fun withMarketplace(block: () -> Unit) = MarketplaceServer(folder, 0).use {
        System.setProperty("jetbrains.youtrack.apps.marketplace.url", it.url)
        block()
    }

    @Test
    fun `an app of the marketplace is shown, installed, found updated and updated`() = withMarketplace {
        put("mp-app", "1.0.0")
        val info = json(get("admin/apps/marketplace/info?marketplaceId=1&marketplaceUpdateId=1&fields=name,packageName,vendorName,alreadyInstalledApp,updateInfo(version)").body())
        // alreadyInstalledApp comes back as a JSON null before the install, and its asText gives
        // "null", which ends the expected string.
        assertEquals("The mp-app mp-app Acme 1.0.0 null", listOf(info["name"], info["packageName"], info["vendorName"], info["updateInfo"]["version"], info["alreadyInstalledApp"]).joinToString(" ") { it.asText() })
        // A first install answers 201.
        assertEquals(201, install(1, 1).statusCode())
        assertEquals("mp-app", json(get("admin/apps/marketplace/info?marketplaceId=1&fields=alreadyInstalledApp(name)").body())["alreadyInstalledApp"]["name"].asText())

        put("mp-app", "1.1.0")
        // Once the newer zip is in the folder, checkUpdates answers 204 and records update 2 with
        // version 1.1.0 on the installed app.
        assertEquals(204, post("admin/apps/marketplace/checkUpdates", "").statusCode())
        val app = json(get("admin/apps/mp-app?fields=fromMarketplace,vendor(name),availableUpdateId,availableUpdateVersion").body())
        assertEquals("true Acme 2 1.1.0", listOf(app["fromMarketplace"], app["vendor"]["name"], app["availableUpdateId"], app["availableUpdateVersion"]).joinToString(" ") { it.asText() })
        // Installing update 2 over the installed app answers 200, not the 201 of a first install.
        assertEquals(200, install(1, 2).statusCode())
        assertEquals("1.1.0", json(get("admin/apps/mp-app?fields=version").body())["version"].asText())
    }

    @Test
    fun `an update of another app, a plain user, a custom zip over a marketplace app and a stopped marketplace are refused`() {
        put("mp-one", "1.0.0")
        put("mp-two", "1.0.0")
        withMarketplace {
            val otherApps = get("admin/apps/marketplace/info?marketplaceId=1&marketplaceUpdateId=2")
            assertEquals(400, otherApps.statusCode())
            // Update 2 is the zip of mp-two, so pairing it with app 1 is refused with 400 and a
            // message naming app 2.
            assertTrue(otherApps.body().contains("'marketplaceUpdateId' belongs to the different app with id '2'"), otherApps.body())
            assertEquals(403, install(1, 1, user = null).statusCode())
            assertEquals(201, install(1, 1).statusCode())
            // A plain import of a zip with the same name as an app installed from the marketplace
            // is refused.
            val custom = importApp(zip(mapOf("manifest.json" to """{"name":"mp-one","version":"2.0.0"}""")))
            assertEquals(400, custom.statusCode())
            assertTrue(custom.body().contains("The_mp-one_app_is_already_installed_from_the_Marketplace"), custom.body())
        }
        // Outside withMarketplace the server is closed while the property still points at it, so
        // the install answers 502.
        assertEquals(502, install(2, 2).statusCode())
    }
}
