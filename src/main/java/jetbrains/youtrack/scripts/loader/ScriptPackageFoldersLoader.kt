/*
 * Builds the script packages from classpath resources under the root folder or, when a source root
 * is set, by walking that folder on disk. Files are split into manifests and the rest; each
 * manifest's folder URL becomes a prefix that claims the remaining files under it, and the
 * packages are then ordered by PackageDependencyBasedSort. The first disk walk registers every
 * directory with the watch service, and loadUpdates polls those keys to rerun load() in a
 * transaction.
 */
package jetbrains.youtrack.scripts.loader

import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.PathMatchingResourcePatternResolver
import org.springframework.core.io.DefaultResourceLoader

/**
 * Loads script packages from the classpath or, when a source root is set, from the source folder.
 * Source folders are watched with a WatchService so that new scripts and/or changes can be reloaded.
 */
open class ScriptPackageFoldersLoader(val rootFolderPath: String,
                                      scriptGroup: String
) : ScriptsLoader() {
    /**
     * Null when srcRoot is null, which selects classpath mode; the leading slash is dropped so the
     * joined path has no double slash.
     */
    val rootSourceFolder: String? = srcRoot?.let { "$it/youtrack-$scriptGroup/src/main/resources/${rootFolderPath.removePrefix("/")}" }
    private val watchService: WatchService by lazy(ScriptPackageFoldersLoaderWatchServiceClosure2)
    private var watches: List<WatchKey>? = null

    override val packages: Iterable<PackageDistribution> get() {
        val filesWithPackages = if (rootSourceFolder == null) {
            // Gives exactly one slash on each side, so "scripts/" and "/scripts" both become
            // "/scripts/".
            val sourceFolderUrl = "/${rootFolderPath.removePrefix("/").removeSuffix("/")}/"
            val resolver = PathMatchingResourcePatternResolver(DefaultResourceLoader())
            resolver.getResources("classpath*:$sourceFolderUrl**/*.*").map { resource ->
                UrlToStream(resource.url) { resource.inputStream }
            }
        } else {
            val files = mutableListOf<UrlToStream>()
            val newWatches = mutableListOf<WatchKey>()
            File(rootSourceFolder).walkTopDown().forEach {
                if (it.isDirectory) {
                    // Only the first walk registers directories; once watches is set, later walks
                    // keep the existing keys.
                    if (watches == null) {
                        newWatches.add(it.toPath().register(
                                watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY))
                    }
                } else {
                    files.add(UrlToStream(it.toURI().toURL()) { it.inputStream() })
                }
            }
            if (watches == null) {
                watches = newWatches
            }
            files
        }

        val manifestFiles = filesWithPackages.filter {
            val asString = it.url.toString()
            asString.endsWith(PackageManifest.DEFAULT_FILE_NAME) ||
                    asString.endsWith(PackageManifest.OBSOLETE_FILE_NAME)
        }
        // Leaves only non-manifest files, which are then assigned to packages by URL prefix.
        val restFiles = filesWithPackages - manifestFiles.toSet()

        return PackageDependencyBasedSort.sort(
                manifestFiles.map { json ->
                    val jsonUrl = json.url.toString()
                    // remove the manifest file name, leftover is the package folder prefix
                    val packagePrefix = jsonUrl.removeSuffix(PackageManifest.DEFAULT_FILE_NAME).removeSuffix(PackageManifest.OBSOLETE_FILE_NAME)
                    // files starting with packagePrefix are relevant
                    val packageFiles = restFiles.filter { it.url.toString().startsWith(packagePrefix) }
                    toPackageDistr(packagePrefix, json, packageFiles)
                })
    }

    private fun toPackageDistr(packagePrefix: String, json: UrlToStream, scripts: Iterable<UrlToStream>) =
            PackageDistribution(
                    manifestJsonMarshaller.unmarshall(json.stream()),
                    scripts.map {
                        val url = it.url
                        // The entry name is the path relative to the package folder: prefix
                        // "file:/r/pkg/" and URL "file:/r/pkg/lib/a.js" give "lib/a.js".
                        PackageEntryFile(url.toString().removePrefix(packagePrefix), url)
                    })

    /**
     * The stream is a lambda, so a file is opened only when its content is read.
     */
    private data class UrlToStream(val url: URL, val stream : () -> InputStream)

    fun loadUpdates() {
        // Null watches, as in classpath mode or before the first load, means no reload; any stops
        // polling at the first key that has events.
        val fileChanged = watches?.any { watchKey -> watchKey.pollEvents().isNotEmpty() } ?: false
        if (fileChanged) {
            println("Reloading scripts from $rootSourceFolder")
            try {
                // Errors are caught and printed, so the caller that polls keeps running.
                transactional { load() }
                println("Reloaded scripts from $rootSourceFolder")
            } catch (t: Throwable) {
                println("Failed to reload scripts from $rootSourceFolder")
                t.printStackTrace()
            }
        }
    }
}
