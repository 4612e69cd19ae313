/*
 * Migrates Hub dashboard widgets into YouTrack apps as a one-time refactoring. apply fetches every
 * Hub widget page by page. For widgets whose keys appear in HUB_WIDGETS_TO_APP_MAP it installs
 * bundled app packages through installPackedApp, and it rebuilds every other keyed widget as a new
 * app from its manifest and archive. Each custom widget is converted in its own try block, so one
 * failure is logged and the rest continue. markApplied runs after the loop, or at once when Hub
 * returns no widgets.
 */
package jetbrains.youtrack.scripts.refactoring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.UUID
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.persistent.security.ringApi
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.WidgetJSON
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.attributes.asSettingsContainer
import jetbrains.youtrack.scripts.attributes.service.widgetSettingsService
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.loader.AppVersionCheckDisabled
import jetbrains.youtrack.scripts.loader.AppVersionUtil
import jetbrains.youtrack.scripts.loader.DefaultDimensions
import jetbrains.youtrack.scripts.loader.PackageManifest
import jetbrains.youtrack.scripts.loader.PackageVendor
import jetbrains.youtrack.scripts.loader.ScriptsLoader
import jetbrains.youtrack.scripts.loader.WidgetManifest
import jetbrains.youtrack.scripts.loader.ZipPackageLoader
import jetbrains.youtrack.scripts.loader.predefinedAppsLoader
import jetbrains.youtrack.scripts.marketplace.marketplaceIdResolver
import jetbrains.youtrack.scripts.persistent.XdPluginResource
import jetbrains.youtrack.scripts.persistent.applyManifest
import jetbrains.youtrack.spring.controller.BaseApplication
import kotlinx.dnq.query.asSequence
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.IOUtils

/**
 * Tries name.zip among the migration-specific resources, then among the predefined ones, loads it
 * and returns the first loaded plugin with its marketplace id set. Returns null when neither
 * resource exists or when anything throws, so callers never get an exception from here.
 */
fun installPackedApp(name: String): XdPlugin? = try {
    val migrationApps = "/jetbrains/youtrack/scripts/widgetMigrationApps/$name.zip"
    val predefinedApps = "/jetbrains/youtrack/scripts/predefinedApps/$name.zip"

    // Migration-specific packages take precedence over the predefined ones
    val url = RefactoringHubWidgetsToAppWidgetsMigration::class.java.getResource(migrationApps)
            ?: RefactoringHubWidgetsToAppWidgetsMigration::class.java.getResource(predefinedApps)

    if (url == null) {
        RefactoringUtil.logger.warn("'$migrationApps' marketplace apps not found")
        null
    } else {
        // ZipFile is opened from a File, so the classpath resource is first copied into a
        // temporary file.
        val file = File.createTempFile("youtrack-", "-hub-widget-migration.tmp")
        url.openStream().use { input -> FileOutputStream(file).use { IOUtils.copy(input, it) } }
        runWith(AppVersionCheckDisabled) {
            ZipFile(file).use { zip ->
                ZipPackageLoader(name, zip, System.currentTimeMillis(), {}).load()
            }.firstOrNull()?.apply {
                marketplaceId = marketplaceIdResolver.resolve(name)
            }
        }
    }
} catch (e: Exception) {
    logger.error(e) { "[Hub Widget migration] Cannot install predefined app '$name'" }
    null
}

/**
 * Instance state is only the logger, a lazily created JSON mapper, and the settings schema name
 * and text; everything else flows through method arguments.
 */
class RefactoringHubWidgetsToAppWidgetsMigration : XdRefactoring() {

    private val logger = RefactoringUtil.logger
    private val mapper by lazy { ObjectMapper() }
    private val settingsJsonFileName = "widget-settings.json"
    /**
     * Schema with a single string property, customWidgetConfig, meant to hold the legacy
     * configuration as raw JSON text. The getter rebuilds it on each read, and
     * convertHubWidgetToApp stores it as a resource of every converted app.
     */
    private val settingsJson: String
        get() = // language=JSON
            """
                {
                  "title": "Migrated Widget Settings",
                  "type": "object",
                  "properties": {
                    "customWidgetConfig": {
                      "title": "Migrated widget settings as JSON string",
                      "description": "The settings of this widget were migrated from a legacy implementation. They differ from the JSON Schema that the app widgets are currently based upon. Please don't use these settings as a reference when creating new widgets. Instead, please refer to the documentation and the native demo apps.",
                      "type": "string"
                    }
                  }
                }
            """.trimIndent()

    override fun apply() {

        // Each page request is also retried inside fetchAllHubWidgets; an exception that escapes
        // here leaves the refactoring unmarked.
        val hubWidgets = retry { fetchAllHubWidgets() }
        if (hubWidgets.isEmpty()) {
            markApplied()
            return
        }

        // Null or unmapped keys are dropped. agile-chart and youtrack-board-status-widget both
        // give agile-dashboard-widgets, and toSet below collapses such duplicates.
        val mappedAppKeys: List<String> = hubWidgets.mapNotNull { HUB_WIDGETS_TO_APP_MAP[it.key] }
        // Mapped names {quick-notes, teamcity-dashboard-widgets} leave only quick-notes here, and
        // nothing if quick-notes is also among the predefined apps.
        val marketplaceAppsToInstall = (mappedAppKeys.toSet() - predefinedAppsLoader.predefinedApps.toSet() - TEAMCITY_APP)
        // A widget with a null key falls in neither group and is skipped; this check is what makes
        // the later key!! calls hold.
        val customHubWidgets = hubWidgets.filter { it.key != null && !HUB_WIDGETS_TO_APP_MAP.keys.contains(it.key) }

        // Runs once, before any install or conversion, over the app names to install plus the raw
        // custom widget keys.
        resolveWorkflowNameCollisions(marketplaceAppsToInstall + customHubWidgets.map { it.key!! })

        logger.info { "Installing marketplace apps: $marketplaceAppsToInstall" }
        marketplaceAppsToInstall.forEach { installPackedApp(it) }

        logger.info { "Migrating ${customHubWidgets.size} custom hub widgets" }
        customHubWidgets.forEach { hubWidget ->
            try {
                val hubWidgetManifest: JsonNode = mapper.readTree(hubWidget.manifest)

                val widgetIcon = hubWidgetManifest.get("iconUrl")?.asText()
                // An iconUrl of img/logo.png gives appIcon logo.png, while widgetIcon keeps
                // img/logo.png so it can be matched against archive entry paths.
                val appIcon = widgetIcon?.substringAfterLast("/")

                // The app has to exist first, because moveHubWidgetFilesToApp writes its resources
                // into it.
                val app = convertHubWidgetToApp(hubWidgetManifest, hubWidget.key!!, appIcon, widgetIcon)
                moveHubWidgetFilesToApp(hubWidget, app, appIcon, widgetIcon)

                logger.info { "Hub widget ${hubWidget.key} has been migrated to app ${appUrl(app.name)}" }
            } catch (e: Exception) {
                logger.error(e) { "Failed to migrate hub widget ${hubWidget.key}" }
            }
        }
        markApplied()
    }

    /**
     * Builds a one-widget PackageManifest from the Hub manifest and finds or creates the app for
     * the chosen key and version, passing 0 when there is no version. It then applies the
     * manifest, stores the schema, tags the app and processes the settings declarations of its
     * widgets.
     */
    private fun convertHubWidgetToApp(
        hubWidgetManifest: JsonNode,
        widgetKey: String,
        appIcon: String?,
        widgetIcon: String?
    ): XdPlugin {
        val view = DefaultDimensions().apply {
            // A numeric defaultHeight of 4 becomes "4fr"; a missing view or field leaves the
            // dimension null.
            height = hubWidgetManifest.get("view")?.get("defaultHeight")?.let { "${it.asInt()}fr" }
            width = hubWidgetManifest.get("view")?.get("defaultWidth")?.let { "${it.asInt()}fr" }
        }

        // Rejected keys become migrated_widget_ plus a random UUID, so the replacement differs on
        // each run and no longer matches the Hub key.
        val appWidgetKey = if (WidgetManifest.KEY_REGEX.matches(widgetKey)) widgetKey else {
            val migratedKey = "migrated_widget_${UUID.randomUUID()}"
            logger.info { "Widget key '$widgetKey' is not a valid app widget key, '$migratedKey' is used instead" }
            migratedKey
        }

        val manifest = PackageManifest().apply {
            name = appWidgetKey
            title = hubWidgetManifest.get("name")?.asText()
            description = hubWidgetManifest.get("description")?.asText()
            version = hubWidgetManifest.get("version")?.asText()
            minYouTrackVersion = "2024.3.0"
            url = hubWidgetManifest.get("homeUrl")?.asText()
            widgets = listOf(
                WidgetManifest().apply {
                    key = appWidgetKey
                    // A blank or missing Hub name falls back to the app key.
                    name =
                        hubWidgetManifest.get("name")?.asText()?.takeIf { it.isNotBlank() } ?: appWidgetKey
                    description = hubWidgetManifest.get("description")?.asText()
                    indexPath = "index.html"
                    iconPath = widgetIcon

                    // SETTINGS & DIMENSIONS
                    // As the Hub Widget JSON Preferences Schema significantly differs from the settings used in App Widgets,
                    // a generic configuration entry is declared that contains the legacy config JSON as plain string.
                    extensionPoint = "DASHBOARD_WIDGET"
                    // Resolved under widgets/, where the schema resource is stored below and where
                    // the archive files, index.html included, are copied.
                    settingsSchemaPath = settingsJsonFileName
                    // Declared only when the Hub manifest gave at least a height or a width.
                    defaultDimensions = view.takeIf { it.height != null || it.width != null }
                }
            )
            val author = hubWidgetManifest.get("author")?.asText()
            if (author != null) {
                vendor = PackageVendor().apply {
                    // For an author of the form Name <mail>, the name is the text before < and the
                    // email is the text between < and >, kept only if it contains @. Without < or
                    // >, both take the whole trimmed author string, the email only if it contains
                    // @.
                    name = author.substringBefore("<").trim()
                    email = author.substringAfter("<").substringBefore(">").trim().takeIf { it.contains("@") }
                    url = hubWidgetManifest.get("homeUrl")?.asText()
                }
            }
        }

        val app = ScriptsLoader.findOrCreatePackage(
            appWidgetKey,
            hubWidgetManifest.get("version")?.asText()?.let { AppVersionUtil.versionToInt(it) } ?: 0
        )
        app.applyManifest(manifest)
        app.language = XdPackageLanguage.JS
        app.icon = appIcon

        val settingsJsonStream = settingsJson.byteInputStream()
        XdPluginResource.findOrNew(app, settingsJsonStream, "widgets/$settingsJsonFileName")
        app.tags.add(XdAppTag.WIDGET)
        app.widgets.asSequence().forEach { widgetSettingsService.processDeclarations(it.asSettingsContainer) }

        return app
    }

    /**
     * Downloads the widget archive from Hub into a temporary file and copies every remaining file
     * entry into the app under widgets/, also storing the icon entry at the app icon path.
     */
    private fun moveHubWidgetFilesToApp(
        hubWidget: WidgetJSON,
        app: XdPlugin,
        appIcon: String?,
        widgetIcon: String?
    ) {
        val archive = ringApi.widgetDAO.getArchive(hubWidget.key!!)
        val zipFile = File.createTempFile("youtrack-", "-hub-widget-migration.tmp")
        IOUtils.copy(archive, FileOutputStream(zipFile))

        // Matching is by substring, so any name containing __MACOSX or manifest.json anywhere,
        // such as sub/manifest.json, is left out.
        ZipFile(zipFile).use { zip ->
            zip
                .entries
                .asSequence()
                // Ignore MacOS-generated archives with plist files
                .filter { !it.name.contains("__MACOSX") }
                // Skip the manifest
                .filter { !it.name.contains("manifest.json") }
                // Skip directories
                .filter { !it.isDirectory }
                .forEach { entry ->
                    val path = entry.name.removePrefix("/").removeSuffix("/")

                    // Names lose one leading and one trailing slash, e.g. /js/app.js becomes
                    // js/app.js. Only the root index.html gets the warning; a nested one is copied
                    // unchanged.
                    zip.getInputStream(entry).use {
                        val stream = if (path == "index.html") adjustIndexHtml(it) else it
                        XdPluginResource.findOrNew(app, stream, "widgets/$path")
                    }

                    // A second stream is opened because the copy above consumed and closed the
                    // first. The check matches only when iconUrl equals an entry path inside the
                    // archive.
                    if (appIcon != null && path == widgetIcon) {
                        zip.getInputStream(entry).use {
                            XdPluginResource.findOrNew(app, it, appIcon)
                        }
                    }
                }
        }
    }

    /**
     * Decodes the whole stream as UTF-8 and returns the warning comment block, a newline and then
     * the original text. The input stream is closed by the caller's use block.
     */
    private fun adjustIndexHtml(stream: InputStream): InputStream {
        val str = stream.readBytes().toString(Charsets.UTF_8)

        val html = """
            <!-- WARNING! -->
            <!-- This code was migrated from a legacy widget implementation. -->
            <!-- Please don't use it as a reference when creating new widgets. -->
            <!-- Instead, please refer to the documentation and the native demo apps. -->
        """.trimIndent() + "\n" + str

        return html.byteInputStream()
    }

    /**
     * Requests pages of 100 carrying only key and manifest, advancing skip until a page comes back
     * shorter than 100. For 250 widgets that means calls at skip 0, 100 and 200; exactly 200
     * widgets need a third call that returns nothing.
     */
    private fun fetchAllHubWidgets(): List<WidgetJSON> {
        val result = mutableListOf<WidgetJSON>()
        val top = 100
        var skip = 0
        var f = filter(top, skip)
        val partial = Partial.widget(Partial.Widget.KEY, Partial.Widget.MANIFEST)
        val client = ringApi.widgetDAO.client

        do {
            val page = retry { client.getWidgetPage(f, partial) }
            result.addAll(page.widgets)
            skip += top
            f = filter(top, skip)
        } while (page.widgets.size == top)

        return result
    }

    private fun filter(top: Int, skip: Int): Filter {
        val filter = Filter()
        filter.top(top)
        filter.skip(skip)
        return filter
    }

    /**
     * Several Hub keys map to one app package. Widgets mapped to TEAMCITY_APP count as mapped, so
     * apply neither installs them nor converts them as custom widgets.
     */
    companion object {
        const val TEAMCITY_APP = "teamcity-dashboard-widgets"
        val HUB_WIDGETS_TO_APP_MAP: Map<String, String> = mapOf(
            "agile-chart" to "agile-dashboard-widgets",
            "youtrack-board-status-widget" to "agile-dashboard-widgets",

            "countdown-widget" to "countdown-widget",

            "crowdin-project-status-widget" to "crowdin-project-status-widget",

            "github-commits-widget" to "github-commits-widget",

            "distribution-reports" to "issue-dashboard-widgets",
            "due-dates-calendar" to "issue-dashboard-widgets",
            "youtrack-activities-widget" to "issue-dashboard-widgets",
            "youtrack-issues-list" to "issue-dashboard-widgets",

            "hub-project-team-widget" to "project-team-dashboard-widgets",
            "revoke-user-access" to "project-team-dashboard-widgets",

            "quick-notes" to "quick-notes",

            "so-widget" to "stack-overflow-digest",

            "teamcity-build-artifacts-widget" to TEAMCITY_APP,
            "teamcity-investigations" to TEAMCITY_APP,
            "teamcity-project-status" to TEAMCITY_APP,

            "personal-time-tracking" to "time-tracking-dashboard-widgets",
            "time-tracking-report" to "time-tracking-dashboard-widgets",
            "youtrack-work-items-export" to "time-tracking-dashboard-widgets",

            "youtrack-issues-list-big-number" to "youtrack-issues-list-big-number",

            "github-issue-pr-list" to "github-issue-pr-list",
            "workflow-health" to "workflow-health",
            "cat-widget" to "cat-widget",
            "timezone-widget" to "timezone-widget",

            "widget-youtrack-report" to "report-dashboard-widgets",
        )
    }

    /**
     * The base path is the current request's context path, else the path of the hosted base URL
     * parameter, else the path of the notifications base URL. A base path of /youtrack gives
     * /youtrack/admin/apps?selected=<id>&tab=description.
     */
    internal fun appUrl(appId: String): String {
        val urlBase = if (BaseApplication.isInsideRequestProcessing()) {
            BaseApplication.getNotNullRequest().contextPath
        } else {
            if (ConfigurationUtil.isYoutrackHosted()) {
                URL(ConfigurationParameter.getParameter(ConfigurationParameter.BASE_URL.key.get(0))).path
            } else {
                xdNotificationsConfig.baseUrl?.let { URL(it).path }
            }
        }
        return "$urlBase/admin/apps?selected=$appId&tab=description"
    }
}
