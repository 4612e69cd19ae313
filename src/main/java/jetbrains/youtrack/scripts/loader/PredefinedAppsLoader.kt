package jetbrains.youtrack.scripts.loader

import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.scripts.marketplace.MarketplaceIdResolver
import jetbrains.youtrack.scripts.service.appTagService
import jetbrains.youtrack.spring.runtime.PathMatchingResourcePatternResolver
import kotlin.io.use
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.IOUtils
import org.springframework.core.io.DefaultResourceLoader

class PredefinedAppsLoader(
        private val marketplaceIdResolver: MarketplaceIdResolver,
        private val sourceFolder: String = "jetbrains/youtrack/scripts/predefinedApps"
) : AppLifecycleListener {
    private val logger = XdPlugin.logger

    private val _predefinedApps: MutableList<String> = mutableListOf()

    val predefinedApps: List<String>
        get() = Collections.unmodifiableList(_predefinedApps)


    /**
     * Installs or updates the app zips bundled on the classpath.
     */
    @OnApplicationState(ApplicationState.HUB_INTEGRATION_STARTED)
    fun load() {
        // Installing writes to the store, so a read-only environment skips the whole run.
        if (persistentEntityStore.environment.environmentConfig.envIsReadonly) {
            logger.info { "Predefined apps loader will not be invoked as the environment is in read-only mode" }
            return
        }
        // "classpath*:" searches every classpath root, so zips from several jars are all found.
        val pattern = "classpath*:/$sourceFolder/*.zip"
        val resources = PathMatchingResourcePatternResolver(DefaultResourceLoader()).getResources(pattern)
        resources.forEach {
            // The resource is copied to a file first because ZipFile reads from a file.
            val tmpFile = File.createTempFile("youtrack-", "-app.tmp")
            it.inputStream.use { input ->
                FileOutputStream(tmpFile).use { output ->
                    IOUtils.copy(input, output)
                }
            }

            // App version checks are switched off while a predefined app is loaded
            runWith(AppVersionCheckDisabled) {
                loadAppZip(tmpFile)
            }
        }
    }

    private fun loadAppZip(file: File) {
        ZipFile(file).use {
            val loader = ZipPackageLoader(file.nameWithoutExtension, it, System.currentTimeMillis()) {}

            // Only the first package in the zip is used for the name, version and install.
            val appName = loader.packages.first().manifest.name
            // A missing version throws out of load(), which stops the zips not yet processed.
            val appVersion = loader.packages.first().manifest.version ?: throw IllegalStateException("Predefined app must have a version")

            // The name is recorded even when the install is skipped below.
            _predefinedApps.add(appName)

            val existingApp = XdPlugin.find(appName)

            if (existingApp != null) {
                val installedVersion = existingApp.installedVersion
                // The installed app is overwritten only while its version still equals the one
                // this loader recorded. A null or different recorded version means the user
                // installed or changed it.
                if (installedVersion == null || installedVersion != existingApp.version) {
                    logger.info {
                        "App '$appName' ${AppVersionUtil.versionToString(existingApp.version)} version has been installed by user" +
                                " and won't be overwritten to $appVersion by YT installer"
                    }
                    // Predefined app has been changed by user.
                    return
                }
            }

            loader.load().first().apply {
                // Recorded so the next run can tell whether the user has since replaced this
                // version.
                installedVersion = AppVersionUtil.versionToInt(appVersion)
                marketplaceId = marketplaceIdResolver.resolve(appName)
                appTagService.assignTags(this)
                if (loadedAsNew) {
                    logger.info { "App '$appName' ($appVersion) has been installed" }
                }
            }
        }
    }
}
