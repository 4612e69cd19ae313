/*
 * Turns script package distributions into stored plugin records. For each distribution, load
 * preprocesses it, finds or creates the XdPlugin by manifest name, and processPackage sorts every
 * entry by path and extension into scripts, widget and image resources, a readme or JSON settings.
 * Flags gathered during that pass decide which stored readme, settings and extension files are
 * cleared afterwards. Script and manifest changes move the package's updated timestamp forward
 * through scriptModified and packageModified. loadedResources collects every resource path written
 * so that removeOldArtifacts can delete resources the distribution no longer contains.
 */
package jetbrains.youtrack.scripts.loader

import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.attributes.asSettingsContainer
import jetbrains.youtrack.scripts.attributes.entityExtensionService
import jetbrains.youtrack.scripts.attributes.service.appSettingsService
import jetbrains.youtrack.scripts.attributes.service.widgetSettingsService
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.log.scriptsLogger
import jetbrains.youtrack.scripts.persistent.applyManifest
import jetbrains.youtrack.scripts.persistent.createOrUpdateEntityExtensions
import jetbrains.youtrack.scripts.persistent.createOrUpdateSettings
import jetbrains.youtrack.scripts.persistent.entityExtensionsFile
import jetbrains.youtrack.scripts.persistent.globalConfig
import jetbrains.youtrack.scripts.persistent.resources
import jetbrains.youtrack.scripts.persistent.settingsFile
import jetbrains.youtrack.scripts.persistent.XdPluginResource

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges

import org.apache.commons.io.FilenameUtils

/**
 * Subclasses supply the distributions through packages; version and language, when set, override
 * the manifest version and steer language inference for every package this loader handles.
 */
abstract class ScriptsLoader  {
    abstract val packages: Iterable<PackageDistribution>
    var priority: Int = 0
    var version: String? = null


    var language: String? = null

    /**
     * The steps run in a fixed order: preprocess, find or create, compatibility check, entry
     * processing, the packageProcessed hook, then flush. isNew is read before the flush so that
     * loadedAsNew still reflects whether the package existed when it was looked up.
     */
    open fun load(): Iterable<XdPlugin> {
        return packages.map { distr ->
            val packageDistr = scriptLoaders.preprocessPackageDistribution(
                distr)
            val pkg = findOrCreatePackage(packageDistr)
            val isNew = pkg.isNew
            checkYouTrackVersionCompatibility(pkg)
            processPackage(packageDistr, pkg)
            packageProcessed(pkg)
            flush()
            logger.info(ScriptsLoaderLoadClosure1x1(pkg))
            pkg.loadedAsNew = isNew
            pkg
        }
    }

    /**
     * Hook that does nothing by default; an override can throw to reject a package before any of
     * its entries are written.
     */
    protected open fun checkYouTrackVersionCompatibility(pkg: XdPlugin) {
        // platform implementation
    }

    /**
     * Runs after all entries are processed, so the declarations see the settings, entity-extension
     * and widget data written in the same pass.
     */
    private fun processAttributeDeclarations(pkg: XdPlugin) {
        appSettingsService.processDeclarations(pkg.globalConfig)
        entityExtensionService.processDeclarations(pkg)
        val widgetSettingsService = widgetSettingsService
        pkg.widgets.asSequence()
            .forEach {
                widgetSettingsService.processDeclarations(it.asSettingsContainer)
            }
    }

    /**
     * Collects every path passed to processAppResource across all packages this instance
     * processes; removeOldArtifacts keeps only resources listed here.
     */
    val loadedResources = mutableSetOf<String>()

    /**
     * existingScriptLocator is called on each top-level .js entry, and its result goes to
     * processScript, which searches by name and package when it gets null.
     */
    protected fun processPackage(
        packageDistr: PackageDistribution,
        pkg: XdPlugin,
        existingScriptLocator: PackageEntry.() -> XdPluginEntry? = ScriptsLoaderProcessPackageClosure
    ) {
        var readmeExists = false
        var settingsJsonExists = false
        var entitiesJsonExists = false
        val packageImages = mutableListOf<String>()
        val widgetsPath = "widgets/"
        // Routing example: "/widgets/a/index.js" loses its slash and is stored as a widget
        // resource, "lib/util.js" is only logged, and "main.js" becomes a script entry.
        packageDistr.packageEntries.forEach { entry ->
            val name = entry.name.removePrefix("/")
            when {
                name.startsWith(widgetsPath) ->
                    processAppResource(pkg, entry.body, name)
                else ->
                    when (FilenameUtils.getExtension(name)) {
                        "js" -> {
                            if (name.contains("/")) {
                                logger.debug(ScriptsLoaderProcessPackageClosure2x3(name))
                            } else {
                                processScript(entry, pkg, packageDistr.manifest, entry.existingScriptLocator())
                            }
                        }
                        "md" -> {
                            // A nested .md file is still used as the readme; when several .md
                            // files exist, the last one processed wins.
                            if (name.contains("/")) {
                                logger.debug(ScriptsLoaderProcessPackageClosure2x4(name))
                            }
                            pkg.readMe = readString(entry)
                            readmeExists = true
                        }
                        "svg", "ico", "png", "jpeg", "jpg" -> {
                            processAppResource(pkg, entry.body, name)
                            packageImages.add(name)
                        }
                        "json" -> {
                            // Only these two exact top-level names are read; any other .json entry
                            // is ignored without a log message.
                            if (name == "settings.json") {
                                pkg.createOrUpdateSettings(entry.body.bufferedReader().use { it.readText() })
                                settingsJsonExists = true
                            }
                            if (name == "entity-extensions.json") {
                                pkg.createOrUpdateEntityExtensions(entry.body.bufferedReader().use { it.readText() })
                                entitiesJsonExists = true
                            }
                        }
                        "mps" -> throw PackagingException(localizer.localizedMsg("Workflow.Workflows_created_in_the_old_editor_are_not_allowed"))
                        "properties" -> {}
                        else -> logger.warn(ScriptsLoaderProcessPackageClosure2x5(name))
                    }
            }
        }
        // An icon is kept only if the manifest names a path that was loaded as an image, e.g.
        // "logo.png" with a "logo.png" entry; otherwise it is cleared.
        pkg.setIcons(packageDistr, packageImages)
        if (!readmeExists) {
            pkg.readMe = null
        }
        // A stored settings file is removed when the new distribution has no settings.json, so
        // stale settings do not survive an update.
        if (!settingsJsonExists) {
            pkg.settingsFile?.delete()
        }
        if (!entitiesJsonExists) {
            pkg.entityExtensionsFile?.delete()
        }
        // Runs after the entries are written, so the exception is raised for an existing
        // old-editor package even though this pass has already changed it.
        if (!pkg.isNew && pkg.isMpsPackage) {
            throw PackagingException("Problem with script package named '${packageDistr.manifest.packageManifestFileName}'. Replacing a workflow written in old editor with a one written on plain JS with is prohibited")
        }
        processAttributeDeclarations(pkg)
    }

    /**
     * Version precedence is loader version, then manifest version, then "0.0.1", converted to an
     * int by AppVersionUtil. Language and model are overwritten only for new or auto-updating
     * packages; otherwise a language mismatch throws IllegalStateException.
     */
    protected open fun findOrCreatePackage(packageDistribution: PackageDistribution): XdPlugin {
        val version = version ?: (packageDistribution.manifest.version ?: "0.0.1")
        val versionNumber = AppVersionUtil.versionToInt(version)
        val inferredLanguage = determinePackageLanguage(packageDistribution)
        val pkg = findOrCreatePackage(packageDistribution.manifest.name, versionNumber)
        if (pkg.isNew || pkg.allowAutoUpdate) {
            pkg.language = inferredLanguage
            pkg.model = packageDistribution.modelSource?.let { readString(it) }
        } else if (pkg.language != inferredLanguage) {
            throw IllegalStateException("Existing package is in ${pkg.language.name} whereas declared package is in ${inferredLanguage.name}")
        }
        if (packageDistribution.manifest.title != pkg.title ||
            packageDistribution.manifest.description != pkg.description
        ) {
            packageModified(pkg, pkg.updated)
        }
        // Applied after the title and description comparison, so that comparison still sees the
        // stored values.
        pkg.applyManifest(packageDistribution.manifest)
        return pkg
    }

    private fun determinePackageLanguage(packageDistribution: PackageDistribution): XdPackageLanguage {
        // VISUAL requires no explicit language or "js" in any case, plus a model source and a
        // visual distribution. For example, language "Kt" with a model gives KT, and no language
        // and no model gives JS.
        val isVisual = ((language == null) || XdPackageLanguage.JS.name.equals(language, ignoreCase = true)) &&
                packageDistribution.modelSource != null &&
                packageDistribution.isVisual
        return if (isVisual) {
            XdPackageLanguage.VISUAL
        } else if (XdPackageLanguage.KT.name.equals(language, ignoreCase = true)) {
            XdPackageLanguage.KT
        } else {
            XdPackageLanguage.JS
        }
    }

    private fun processAppResource(pkg: XdPlugin, data: InputStream, path: String): XdPluginResource {
        loadedResources.add(path)
        // Existing resources at the same path get new content, and otherwise a new one is created;
        // either way the path is recorded first.
        return XdPluginResource.find(pkg, path)?.apply {
            content = data
        } ?: XdPluginResource.new(pkg, data, path)
    }

    private fun XdPlugin.setIcons(packageDistr: PackageDistribution, availableImages: List<String>) {
        packageDistr.manifest.icon.let { icon ->
            this.icon = if (icon in availableImages) icon else null
        }
        packageDistr.manifest.iconDark.let { icon ->
            this.darkIcon = if (icon in availableImages) icon else null
        }
    }

    @Suppress("SameParameterValue")
    protected open fun processScript(packageEntry: PackageEntry,
                                     pkg: XdPlugin,
                                     pkgManifest: PackageManifest?,
                                     existingScript: XdPluginEntry? = null): XdPluginEntry? {
        // Entry names are stored without a leading slash or the .js suffix, e.g. "/rules.js"
        // becomes "rules".
        val name = packageEntry.name.removePrefix("/").removeSuffix(".js")
        val updated = packageEntry.updated
        // A read failure is logged and the entry is skipped with null rather than failing the
        // package.
        val scriptBody = try {
            readString(packageEntry)
        } catch (e: IOException) {
            logger.error(e, ScriptsLoaderProcessScriptScriptBodyClosure(packageEntry))
            return null
        }
        var script = existingScript ?: XdPluginEntry.all().filter(ScriptsLoaderProcessScriptScriptClosure(name, pkg)).firstOrNull()
        script = if (script == null) {
            logger.info("Created new entry named " + packageEntry.name)
            XdPluginEntry.new(ScriptsLoaderProcessScriptNewOrUpdatedClosure(name, scriptBody, pkg, this, updated))
        } else if (scriptBody != script.script || script.name != name) {
            logger.info("Modified entry named " + packageEntry.name)
            script.name = name
            script.script = scriptBody
            scriptModified(script, updated)
            script
        } else {
            script
        }
        return script
    }

    /**
     * Clears updatedBy and stamps the distribution time; the trace start time is reset only when
     * the tracked changes exist and tracing is on, and the package timestamp is then raised as
     * well.
     */
    internal fun scriptModified(script: XdPluginEntry, updated: Long) {
        script.updated = updated
        script.updatedBy = null
        if (script.hasChanges(ScriptsLoaderScriptModifiedClosure2) && script.traceEnabled) {
            script.traceEnabledTime = System.currentTimeMillis()
        }
        packageModified(script.plugin, updated)
    }

    private fun packageModified(pkg: XdPlugin, updated: Long) {
        // The timestamp only moves forward: with pkg.updated 100 and updated 50, nothing changes.
        if (pkg.updated < updated) {
            pkg.updated = updated
            pkg.updatedBy = null
        }
    }

    protected open fun packageProcessed(pkg: XdPlugin) {
        // platform implementation
    }

    /**
     * All text read from entries goes through line-break normalisation, so the same text with CRLF
     * or LF line endings compares as equal.
     */
    protected fun readString(pkgEntry: PackageEntry): String {
        return modifyLinebreaks(pkgEntry.bodyAsString)
    }

    /**
     * processedScripts must hold names in the stored form without ".js". Resources created in the
     * current transaction are kept even if not recorded.
     */
    protected fun removeOldArtifacts(pkg: XdPlugin, processedScripts: Set<String>) {
        pkg.entries.toList().filter { !processedScripts.contains(it.name) }.forEach {
            it.delete()
        }
        pkg.resources.toList().filter {
            !it.isNew && !loadedResources.contains(it.path)
        }.forEach { it.delete() }
    }

    companion object {
        val logger = scriptsLogger

        /**
         * LITERAL makes "\r\n" match as plain text rather than as regex syntax.
         */
        private val ptn = Pattern.compile("\r\n", Pattern.LITERAL)
        private fun modifyLinebreaks(source: String?): String {
            // windows store text files by windows saves text files using carriage return+line feeds "\r\n" instead of just line feeds "\n",
            // so remove all "\r\n" and replace them to "\n"
            return ptn.matcher(source!!).replaceAll("\n")
        }

        /**
         * An existing plugin keeps its identity and only has its version overwritten; otherwise a
         * new one is created with the name and version.
         */
        fun findOrCreatePackage(name: String, version: Int): XdPlugin {
            val pkg = XdPlugin.find(name)
            return pkg?.apply {
                        this.version = version
                    }
                        ?: XdPlugin.new(ScriptsLoaderCompanionFindOrCreatePackagePluginClosure(name, version))
        }
    }
}
