/*
 * Adds persistent child collections and config-file links to the plugin entity, then uses them to
 * export an app as a zip archive or Base64 string and to import one back. Import parses the
 * archive with the package loader, refuses to let an unsigned package replace a Marketplace app,
 * attaches Marketplace data to signed packages and may disable the global module depending on the
 * user's permissions. applyManifest copies parsed manifest data into entity fields, stores the
 * manifest text and reconciles widgets by key. Separate helpers check install permission and
 * settings requirements.
 */
package jetbrains.youtrack.scripts.persistent

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLEncoder
import jetbrains.charisma.main.size
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.misc.FileUtil
import jetbrains.youtrack.scripts.attributes.service.appSettingsService
import jetbrains.youtrack.scripts.gaprest.assertValidModuleName
import jetbrains.youtrack.scripts.internals.CustomFieldsDescriptorFactory
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.loader.AppVersionUtil
import jetbrains.youtrack.scripts.loader.PackageManifest
import jetbrains.youtrack.scripts.loader.WidgetManifest
import jetbrains.youtrack.scripts.loader.ZipPackageLoader
import jetbrains.youtrack.scripts.loader.manifestJsonMarshaller
import jetbrains.youtrack.scripts.marketplace.appPackageVerifier
import jetbrains.youtrack.scripts.marketplace.appRepositoryService
import jetbrains.youtrack.scripts.restricted.putEntry
import kotlin.reflect.KProperty1
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import org.apache.commons.codec.binary.Base64
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.IOUtils

val XdPlugin.resources by xdChildren0_N(PluginExtensionsResourcesClosure2 as KProperty1<XdPluginResource, XdPlugin?>)
val XdPlugin.attributeDeclarations by xdChildren0_N(PluginExtensionsAttributeDeclarationsClosure2 as KProperty1<XdPluggedAttributeDeclaration, XdPlugin?>)
val XdPlugin.globalStorage by xdChild0_1(PluginExtensionsGlobalStorageClosure2 as KProperty1<XdAppGlobalStorage, XdPlugin?>)
/**
 * Deleting the plugin only clears this link, but deleting the config file cascades and deletes the
 * plugin, so the manifest must not be removed on its own.
 */
var XdPlugin.manifestFile: XdPluginConfigFile by xdLink1(XdPluginConfigFile, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
var XdPlugin.settingsFile: XdPluginConfigFile? by xdLink0_1(XdPluginConfigFile, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
var XdPlugin.entityExtensionsFile: XdPluginConfigFile? by xdLink0_1(XdPluginConfigFile, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

/**
 * Both widget views filter the same widgets query, so a widget appears here only through that
 * filter and is not stored separately.
 */
val XdPlugin.globalWidgets: XdQuery<XdWidget> get() = widgets.filter(PluginExtensionsGlobalWidgetsClosure)
val XdPlugin.projectWidgets: XdQuery<XdWidget> get() = widgets.filter(PluginExtensionsProjectWidgetsClosure)

/**
 * Matches the path exactly and returns the first match, or null when no resource has that path.
 */
fun XdPlugin.findResource(path: String): XdPluginResource? = resources.filter { it.path eq path }.firstOrNull()
/**
 * The stored id is parsed with toInt, so a non-numeric id throws NumberFormatException rather than
 * returning null.
 */
val XdPlugin.marketplaceLink: String? get() = marketplaceId?.let { appRepositoryService.getMarketplaceLink(it.toInt()) }
val XdPlugin.versionString: String get() = AppVersionUtil.versionToString(version)

/**
 * MPS packages export the model as "<name>.mps" plus a generated custom-fields descriptor; other
 * packages export the manifest and whichever optional files exist. Both kinds then get one entry
 * per rule and per resource.
 */
internal fun XdPlugin.zipToFile(file: File) {
    ZipArchiveOutputStream(file).use { zip ->
        if (isMpsPackage) {
            // An MPS package without a model fails with "Empty model" instead of writing an empty
            // entry.
            putEntry(zip, "$name.mps", model ?: error("Empty model"))
            val cfFile = CustomFieldsDescriptorFactory.createCustomFieldsDescriptor()
            putEntry(zip, cfFile.name, cfFile.length(), FileInputStream(cfFile))
        } else {
            // Stored manifest text is preferred so the export matches what was uploaded; only when
            // none is stored is it marshalled from the current entity fields.
            val manifest = manifestFile.content ?: manifestJsonMarshaller.marshall(this)
            putEntry(zip, PackageManifest.DEFAULT_FILE_NAME, manifest)
            model?.let { putEntry(zip, "model.json", it) }
            settingsFile?.content?.let { putEntry(zip, "settings.json", it) }
            entityExtensionsFile?.content?.let { putEntry(zip, "entity-extensions.json", it) }
            readMe?.let { putEntry(zip, "README.md", it) }
        }

        // Each rule becomes "<encoded name>.js" plus an optional ".html" with the same base name,
        // e.g. rule "a b" gives "a+b.js".
        entries.asIterable().forEach { rule ->
            putEntry(zip, rule.name.encodeFileName() + ".js", rule.script)
            rule.html?.let { putEntry(zip, rule.name.encodeFileName() + ".html", it) }
        }
        // Resources without content are skipped; the stored size is passed alongside the content
        // stream.
        resources.asIterable().forEach { resource ->
            resource.content?.let { putEntry(zip, resource.path, resource.size, it) }
        }
    }
}

/**
 * Builds the zip in a temp file, reads all of it into memory and Base64-encodes it; the temp file
 * is only removed when the JVM exits.
 */
internal fun XdPlugin.toBase64String(): String {
    val tmpFile = FileUtil.createTempFile("script-package", "zip")
    tmpFile.deleteOnExit()
    zipToFile(tmpFile)
    val byteArray = IOUtils.toByteArray(FileInputStream(tmpFile))
    val stringBytes = Base64.encodeBase64(byteArray)
    return String(stringBytes)
}

internal fun XdPlugin.createOrUpdateManifest(content: String) {
    manifestFile = XdPluginConfigFile.createOrUpdate(this, content, "manifest.json")
}

internal fun XdPlugin.createOrUpdateSettings(content: String) {
    settingsFile = XdPluginConfigFile.createOrUpdate(this, content, "settings.json")
}

internal fun XdPlugin.createOrUpdateEntityExtensions(content: String) {
    entityExtensionsFile = XdPluginConfigFile.createOrUpdate(this, content, "entity-extensions.json")
}

internal fun XdPlugin.applyManifest(packageManifest: PackageManifest) {
    // The uploaded JSON is kept verbatim when available; otherwise the parsed manifest is
    // serialized again.
    createOrUpdateManifest(packageManifest.sourceJson ?: manifestJsonMarshaller.objectMapper.writeValueAsString(packageManifest))
    name = packageManifest.name
    // A null or blank title falls back to the package name.
    title = packageManifest.title.takeUnless { it.isNullOrBlank() } ?: packageManifest.name
    description = packageManifest.description
    url = packageManifest.url
    // falls back to the scripting API dependency version without its first character
    minimalApiVersion = packageManifest.minYouTrackVersion ?: packageManifest.dependencies?.get("@jetbrains/youtrack-scripting-api")?.substring(1)
    maximalApiVersion = packageManifest.maxYouTrackVersion
    vendorName = packageManifest.vendor?.name
    vendorEmail = packageManifest.vendor?.email
    vendorUrl = packageManifest.vendor?.url
    // A manifest without widgets counts as an empty list, so every existing widget of the app is
    // deleted.
    mergeWidgetsFromManifest(packageManifest.widgets ?: emptyList())
}

internal fun XdPlugin.regenerateManifestJson() {
    val manifestJson = manifestJsonMarshaller.marshall(this)
    createOrUpdateManifest(manifestJson)
}

/**
 * Validates every manifest, rejects duplicate keys, deletes stored widgets whose key is no longer
 * declared, then calls fromManifest for each declared one. Keys [a, a] give a set of size 1 < 2
 * and throw; stored {a, b} with declared {a, c} deletes b.
 */
internal fun XdPlugin.mergeWidgetsFromManifest(widgetManifests: List<WidgetManifest>) {
    widgetManifests.forEach { it.validate() }

    val declaredWidgetKeys = widgetManifests.map { it.key }.toSet()
    if (declaredWidgetKeys.size < widgetManifests.size) {
        throw PackagingException(localizer.localizedMsg("ScriptLoader.Widget_key_must_be_unique_within_the_package"))
    }

    // The widgets are copied into a list before any of them is deleted.
    widgets.toList()
            .filterNot { it.key in declaredWidgetKeys }
            .forEach { it.delete() }
    widgetManifests.forEach { XdWidget.fromManifest(it, this) }
}

/**
 * Returns the content stream of the resource with that exact path, or null when there is no such
 * resource or it has no content.
 */
fun XdPlugin.getResource(path: String): InputStream? {
    val resource = resources.query((PluginExtensionsGetResourceClosure as KProperty1<XdPluginResource, String?>) eq path).firstOrNull()
    return if (resource != null) resource.content else null
}

fun XdPlugin.Companion.assertNameForUserWorkflow(name: String) {
    assertValidModuleName(name)
    if (name.startsWith("@jetbrains")) {
        throw PackagingException("User's workflow name can't start with [@jetbrains]")
    }
}

/**
 * Decodes the Base64 text into a temporary zip and imports it, using the given name as the package
 * file name.
 */
fun XdPlugin.Companion.updateFromBase64(name: String, base64: String) {
    val file = FileUtil.createTempFile("script-package", ".zip")
    file.deleteOnExit()
    FileOutputStream(file).use { IOUtils.copy(ByteArrayInputStream(Base64.decodeBase64(base64)), it) }
    XdPlugin.import(name, file)
}

/**
 * An existing app requires UPDATE access to that plugin, and the access error text becomes the
 * exception message; a new app requires the UPDATE_PROJECT permission of the logged-in user.
 */
fun XdPlugin.checkAppInstallationPermitted() {
    if (!isNew) {
        pluginSecurity.getAccessError(this, Operation.UPDATE)?.let {
            throw SecurityException(it)
        }
    } else if (!security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)) {
        throw SecurityException(localizer.localizedMsg("App.You_dont_have_permission_to_import_apps"))
    }
}

/**
 * The app is still installed, but its global configuration is disabled unless the user has
 * ADMIN_UPDATE_APP.
 */
fun XdPlugin.disableIfGlobalModuleIsNotPermitted() {
    if (hasGlobalModule && !security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
        globalConfig.disable()
    }
}

/**
 * The archive must hold exactly one package, otherwise PackagingException is thrown; the zip file
 * is closed on every path.
 */
fun XdPlugin.Companion.import(packageFileName: String, file: File): XdPlugin {
    return ZipFile(file).use {
        val loader = ZipPackageLoader(packageFileName, it, System.currentTimeMillis(), PluginExtensionsImportClosure1x1)
        if (loader.packages.size == 1) {
            val appName = loader.packages.first().manifest.name
            val existingApp = find(appName)
            val isSignedByMarketplace = appPackageVerifier.isSignedByMarketplace(file)
            // When no app with that name exists, existingApp is null and this check passes.
            if (!isSignedByMarketplace && existingApp?.isFromMarketplace == true) {
                throw PackagingException(localizer.localizedMsg("App.The_{0}_app_is_already_installed_from_the_Marketplace_and_cannot_be_rewritten_by_a_custom_app", appName))
            }
            // Only the first loaded app is returned; Marketplace data is added only for signed
            // packages.
            val app = loader.load().first()
            app.let {
                if (isSignedByMarketplace) {
                    appRepositoryService.addMarketplaceData(it)
                }
                it.disableIfGlobalModuleIsNotPermitted()
                it
            }
        } else {
            throw PackagingException("Problem loading package named '$packageFileName'. See logs for details")
        }
    }
}

/**
 * An app that can be attached is checked for a fixed settings requirement; otherwise it is checked
 * for a broken one and auto-attach is switched off.
 */
internal fun XdPlugin.checkAppLevelChange() {
    if (canBeAttached) {
        appSettingsService.checkIfSettingRequirementFixed(this)
    } else {
        appSettingsService.checkIfSettingRequirementBroken(this)
        autoAttach = false
    }
}

/**
 * Form-encodes the name in UTF-8, so "/" becomes "%2F" and a rule name cannot create directories
 * in the archive; "a/b*" becomes "a%2Fb%2A".
 */
private fun String.encodeFileName(): String {
    var encodedName = URLEncoder.encode(this, "UTF-8")
    // URLEncoder leaves '*' unescaped
    if (encodedName.indexOf("*") >= 0) {
        encodedName = encodedName.replace("*", "%2A")
    }
    return encodedName
}
