package jetbrains.youtrack.scripts.refactoring

import java.io.File
import java.io.FileOutputStream
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.loader.AppVersionCheckDisabled
import jetbrains.youtrack.scripts.loader.ZipPackageLoader
import jetbrains.youtrack.scripts.marketplace.marketplaceIdResolver
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.IOUtils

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
