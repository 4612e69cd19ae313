/*
 * Loads one app package from a zip archive and hooks into the script loader's lifecycle. The
 * packages getter lists the entries, strips a leading folder shared by all names, and splits off
 * the manifest if one is recognised. When no manifest is found, a default one is named after the
 * archive. Names of scripts that the base loader accepts are collected and handed to
 * removeOldArtifacts once the package is processed.
 */
package jetbrains.youtrack.scripts.loader

import java.util.Collections
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.comparators.asVersion
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.persistent.assertNameForUserWorkflow
import org.apache.commons.compress.archivers.zip.ZipFile

class ZipPackageLoader(
        val packageFileName: String,
        val zipFile: ZipFile,
        val timestamp: Long,
        val packageAccessController: (XdPlugin) -> Unit) : ScriptsLoader() {

    /**
     * Grows across every processScript call on this instance and is not cleared here.
     */
    private val processedScripts: HashSet<String> = HashSet()

    override val packages: Iterable<PackageDistribution>
        get() {
            val zipEntries = Collections.list(zipFile.entries)
                    .filter { !it.name.startsWith("__MACOSX/") }
            // For "app/", "app/a.js" and "app/manifest.json" the shared prefix is "app/", so
            // entries become "a.js" and "manifest.json".
            val commonPrefix = getCommonPrefix(zipEntries.map { it.name }).removeSuffix("/") + "/"
            val allPackageEntries = zipEntries
                    .filter { !it.isDirectory }
                    .map { jarEntry ->
                        val s = jarEntry.name.removePrefix(commonPrefix)
                        // Each access of packages rebuilds this list and opens a new stream for
                        // every file.
                        ZipPackageEntry(s,
                                zipFile.getInputStream(jarEntry),
                                timestamp)
                    }

            logger.debug { "Processing zip package: ${allPackageEntries.joinToString("; ") { it.name }}" }

            // A null result means no manifest was recognised, so every file is then kept as a
            // package entry.
            val packagedManifest = manifestJsonMarshaller.unmarshall(packageFileName, allPackageEntries)
            val packageEntries = packagedManifest?.let {
                allPackageEntries.filter { it.name != packagedManifest.packageManifestFileName }
            } ?: allPackageEntries

            if (appManifestPresenceCheckEnabled && packagedManifest == null) {
                throw PackagingException("The app manifest.json is not found")
            }

            // "my-app.zip" gives the default name "my-app"; a name without a dot is used whole.
            val manifest = packagedManifest
                    ?: PackageManifest.generateDefault(packageFileName.substringBeforeLast("."))

            return listOf(PackageDistribution(manifest, packageEntries))
        }

    override fun checkYouTrackVersionCompatibility(pkg: XdPlugin) {
        if (appVersionCheckDisabled) return
        // A package with neither bound accepts any API version.
        if (pkg.minimalApiVersion == null && pkg.maximalApiVersion == null) return
        val youTrackVersion = asVersion(XdPlugin.apiVersion)

        if (pkg.minimalApiVersion != null && asVersion(pkg.minimalApiVersion!!) > youTrackVersion)
            throw PackagingException(localizer.localizedMsg(
                    "PackageManifest.App_requires_at_least_{0}_YouTrack_version_Current_version_is_{1}",
                    asVersion(pkg.minimalApiVersion!!),
                    youTrackVersion))
        if (pkg.maximalApiVersion != null && asVersion(pkg.maximalApiVersion!!) < youTrackVersion)
            throw PackagingException(localizer.localizedMsg(
                    "PackageManifest.App_requires_at_most_{0}_YouTrack_version_Current_version_is_{1}",
                    asVersion(pkg.maximalApiVersion!!),
                    youTrackVersion))
    }

    override fun processScript(packageEntry: PackageEntry, pkg: XdPlugin, pkgManifest: PackageManifest?, existingScript: XdPluginEntry?): XdPluginEntry? {
        // Only non-null results are recorded, so skipped entries are not listed as processed.
        val entry = super.processScript(packageEntry, pkg, pkgManifest, existingScript)
        if (entry != null) {
            processedScripts += entry.name
        }
        return entry
    }

    override fun packageProcessed(pkg: XdPlugin) {
        // The name check runs only for newly created packages, and the access controller runs
        // before old artifacts are removed.
        if (pkg.isNew) {
            XdPlugin.assertNameForUserWorkflow(pkg.name)
        }
        packageAccessController(pkg)

        removeOldArtifacts(pkg, processedScripts)
    }

    private fun getCommonPrefix(strings: List<String>): String {
        if (strings.isEmpty()) return ""
        // One entry yields its parent path, so "app/a.js" gives "app".
        if (strings.size == 1) return strings.first().substringBeforeLast("/")
        // Scanning from the full first name downwards returns the longest shared prefix, and i = 0
        // gives "", which always matches.
        for (i in strings.first().length downTo 0) {
            val prefix = strings.first().substring(0, i)
            if (strings.all { it.startsWith(prefix) }) return prefix
        }
        return ""
    }
}
