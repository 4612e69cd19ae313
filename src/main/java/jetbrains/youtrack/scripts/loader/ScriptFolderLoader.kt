/*
 * Builds a single package from classpath resources under a configured folder: every .js file below
 * it, plus the first model.json found. Finding a model.json marks the package as visual. Each
 * entry is named by its path after the folder. load delegates to ScriptsLoader, then fills in
 * missing original hashes on the loaded plugin entries.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.spring.runtime.PathMatchingResourcePatternResolver
import kotlinx.dnq.query.toList
import org.springframework.core.io.DefaultResourceLoader
import org.springframework.core.io.Resource

class ScriptFolderLoader : ScriptsLoader() {
    // Stored without a leading slash and with exactly one trailing slash
    var folder: String? = null
        set(value) {
            // For example, " /a/b/ " becomes "a/b/", and null stays null.
            field = value?.trim()?.removePrefix("/")?.removeSuffix("/")?.let { "$it/" }
        }

    lateinit var name: String

    override val packages: Iterable<PackageDistribution> get() {
        val resourceResolver = PathMatchingResourcePatternResolver(DefaultResourceLoader())

        val scriptSources = resourceResolver
            .getResources("classpath*:" + folder + "**/*.js")
            .map { r -> toScriptSource(r) }

        val modelSource = resourceResolver
            .getResources("classpath*:" + folder + "**/model.json")
            .map { r -> toScriptSource(r) }
            .firstOrNull()

        val manifest = PackageManifest()
        manifest.name = name

        if (modelSource != null) {
            val attributes = YouTrackAttributes()
            attributes.visual = true
            manifest.youTrackAttributes = attributes
        }

        return listOf(
            PackageDistribution(manifest, scriptSources + modelSource.asSet())
        )
    }

    override fun load(): Iterable<XdPlugin> {
        val plugins = super.load()
        plugins
            .flatMap { it.entries.toList() }
            .filter { it.originalHash == null }
            .forEach {
                it.originalHash = XdPluginEntry.calculateScriptHash(it.script)
            }
        return plugins
    }

    private fun toScriptSource(r: Resource): PackageEntry {
        val url = r.url
        // With folder "a/b/", the URL ending ".../a/b/x/y.js" gives "x/y.js". This throws if
        // folder is unset.
        val name = url.toString().substringAfter(folder ?: throw java.lang.IllegalArgumentException("Folder name is empty")).removePrefix("/")
        return PackageEntryFile(name, url)
    }
}
