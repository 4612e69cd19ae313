/*
 * Connects installed app plugins with marketplace metadata through the injected marketplace
 * client. install downloads an update archive to a temporary file. It then loads exactly one
 * package from it and stamps marketplace ids and vendor details onto the resulting plugin. appInfo
 * merges plugin and optional update metadata into a response object. addMarketplaceData and
 * fillNewUpdates match installed plugins to marketplace updates by name and version, writing the
 * ids and versions they find onto the plugins.
 */
package jetbrains.youtrack.scripts.marketplace

import java.io.File
import java.io.FileOutputStream
import jetbrains.charisma.main.size
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.app.MarketplaceApi
import jetbrains.youtrack.app.MarketplacePlugin
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.gaprest.app.App
import jetbrains.youtrack.scripts.gaprest.app.MarketplaceAppData
import jetbrains.youtrack.scripts.gaprest.app.MarketplaceAppUpdateData
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.loader.ZipPackageLoader
import jetbrains.youtrack.scripts.persistent.checkAppInstallationPermitted
import jetbrains.youtrack.scripts.persistent.versionString
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.IOUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("marketplaceAppService")
class MarketplaceAppService(
    @Autowired private val client: MarketplaceApi
) : AppRepositoryService {
    /**
     * Read inside a fresh transaction on every access, then sent with each archive download.
     */
    private val instanceUUID: String
        get() = transactional {
            xdApplicationMetaData.uuid
        }

    override fun install(marketplaceId: Int?, updateId: Int?): XdPlugin {
        // Both ids are checked before anything is downloaded, so a missing one fails with
        // IllegalArgumentException and no network or file work.
        requireNotNull(updateId) { "'updateId' is required to install the app" }
        requireNotNull(marketplaceId) { "'marketplaceId' is required to install the app" }
        val zipInputStream = client.downloadArchive(updateId, instanceUUID)
        val file = File.createTempFile("youtrack-", "-app-install.tmp")
        FileOutputStream(file).use { IOUtils.copy(zipInputStream, it) }
        // Marketplace data is written only after load returns a plugin, and fetchPlugin supplies
        // the vendor fields.
        return load(file, marketplaceId).also {
            setMarketplaceData(it, marketplaceId, updateId, client.fetchPlugin(marketplaceId))
        }
    }

    private fun load(file: File, marketplaceId: Int): XdPlugin {
        // The zip is closed by use once loading finishes; the loader callback checks installation
        // permission for each package it reads.
        return ZipFile(file).use {
            val loader = ZipPackageLoader("marketplace-app.zip", it, System.currentTimeMillis()) { pkg ->
                pkg.checkAppInstallationPermitted()
            }

            // An archive with zero packages or with more than one is rejected before anything is
            // loaded.
            if (loader.packages.size != 1) {
                throw PackagingException("Problem installing app with id '$marketplaceId'. See logs for details")
            }
            loader.load().first()
        }
    }

    override fun appInfo(marketplaceId: Int, updateId: Int?): MarketplaceAppData {
        val plugin = client.fetchPlugin(marketplaceId)
        // Null when the marketplace gives no xmlId or when no installed plugin has that id.
        val alreadyInstalledApp = plugin.xmlId?.let { XdPlugin.find(it) }

        val update = updateId?.let { client.fetchPluginUpdate(it) }
        // For example, marketplaceId 7 with an update whose pluginId is 9 throws, while an update
        // with a null pluginId is accepted.
        if (update?.pluginId != null && update.pluginId != marketplaceId) {
            throw IllegalArgumentException("'marketplaceUpdateId' belongs to the different app with id '${update.pluginId}' whereas requested app id is '$marketplaceId'")
        }
        return MarketplaceAppData().also {
            it.marketplaceId = marketplaceId
            it.name = plugin.name
            it.packageName = plugin.xmlId
            it.description = plugin.description
            it.icon = client.resolveHost(plugin.icon)
            it.link = client.resolveHost(plugin.link)
            it.vendorName = plugin.vendor?.publicName
            it.vendorEmail = plugin.vendor?.email
            it.vendorUrl = plugin.vendor?.url
            // Unnamed tags are dropped, and a missing tag list becomes an empty list.
            it.tags = plugin.tags?.mapNotNull { tag -> tag.name } ?: emptyList()
            it.alreadyInstalledApp = alreadyInstalledApp?.let { app ->
                XodusDatabase.wrap(App::class.java, app.entity)
            }
            // Update info is built whenever an updateId was passed, taking its version from the
            // fetched update.
            it.updateInfo = if (updateId != null) {
                MarketplaceAppUpdateData().also { updateInfo ->
                    updateInfo.marketplaceUpdateId = updateId
                    updateInfo.version = update?.version
                }
            } else {
                null
            }
        }

    }

    override fun addMarketplaceData(app: XdPlugin) {
        // Any failure is logged as a warning and swallowed, so the caller continues with the app
        // left without marketplace ids.
        try {
            client.searchPluginUpdate(app.name, app.versionString).let { update ->
                if (update != null) {
                    app.marketplaceId = update.pluginId
                    app.marketplaceUpdateId = update.id
                } else {
                    logger.warn(
                        "Cannot apply marketplace data for app '${app.name}'. The plugin update with '${app.versionString}' not found."
                    )
                }
            }
        } catch (e: Exception) {
            logger.warn {
                "Cannot apply marketplace data for app '${app.name}': ${e.message}"
            }
        }
    }

    /**
     * The !! throws NullPointerException if the client resolves no host URL.
     */
    override fun getMarketplaceLink(marketplaceId: Int) =
        client.resolveHost("/plugin/$marketplaceId")!!

    override fun fillNewUpdates() {
        val batchSize = 20
        // Only plugins with a marketplace id are considered, keyed by name; plugins sharing a name
        // collapse to one entry.
        val marketplaceApps = XdPlugin.filter { it.marketplaceId ne null }.toList().associateBy { it.name }
        logger.info { "Checking marketplace updates for apps: $marketplaceApps" }
        marketplaceApps.keys.windowed(batchSize, partialWindows = true)
            .forEachIndexed { i, appsBatch ->
                client
                    .searchPluginUpdates(appsBatch, XdPlugin.apiVersion, i * batchSize)
                    .forEach {
                        // Results are matched back by xmlId against plugin names, and updates for
                        // unknown names are ignored.
                        val plugin = marketplaceApps[it.pluginXmlId]
                        if (plugin != null) {
                            // A message is logged only when a previously stored update id changes;
                            // the first recorded update is silent.
                            if (plugin.availableUpdateId != null && plugin.availableUpdateId != it.id) {
                                logger.info { "New version ${it.version} is available for app '${it.pluginXmlId}'" }
                            }
                            plugin.availableUpdateId = it.id
                            plugin.availableUpdateVersion = it.version
                        }
                    }
            }

    }

    private fun setMarketplaceData(
        app: XdPlugin,
        marketplaceId: Int,
        updateId: Int,
        appInfo: MarketplacePlugin
    ) {
        // Vendor fields are overwritten even when the marketplace plugin has no vendor, leaving
        // them null.
        app.marketplaceId = marketplaceId
        app.marketplaceUpdateId = updateId
        app.vendorEmail = appInfo.vendor?.email
        app.vendorName = appInfo.vendor?.publicName
        app.vendorUrl = appInfo.vendor?.url
    }
}
