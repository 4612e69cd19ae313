/*
 * Selects plugins from a persistent query through a lazy chain of optional filter criteria, then
 * applies a final access gate that depends on debug mode. getAvailableScriptsNames runs it with a
 * custom-JS filter and expands each plugin into one path-like name per entry. Because the result
 * is a Sequence, no filtering happens until a caller iterates it. The provider is reached from
 * other code through the top-level property, which looks the bean up by name.
 */
package jetbrains.youtrack.scripts.service

import java.nio.file.FileSystems
import java.util.Locale

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.size
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.isYoutrackHosted
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.persistent.attachedActiveProjects
import jetbrains.youtrack.scripts.persistent.canBeAttached
import jetbrains.youtrack.scripts.persistent.pluginSecurity
import jetbrains.youtrack.scripts.persistent.projectConfigurations
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty

import mu.KLogging

import org.springframework.stereotype.Service

// The bean is registered under the class simple name with a lowercased first letter
val availablePluginsProvider: AvailablePluginsProvider get() {
    val name = AvailablePluginsProvider::class.java.simpleName
    // For example, "AvailablePluginsProvider" becomes "availablePluginsProvider", the same name
    // given in the @Service annotation.
    return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as AvailablePluginsProvider
}

@Service(value = "availablePluginsProvider")
class AvailablePluginsProvider {

    /**
     * Resolved from the ServiceLocator on every read, but only read in debug mode on non-hosted
     * instances.
     */
    private val importsDebuggerFeatureFlag: FeatureFlag
        get() = ServiceLocator.getBean("enableImportsDebuggerFeatureFlag") as FeatureFlag

    fun getAvailableScriptsNames(): List<String> {
        // Only custom JS plugins qualify. The !! throws if the language lookup returns null.
        val filter = PluginsFilter(
            languages = listOf(XdPackageLanguage.fromString("JS")!!),
            isCustom = true,
        )

        val availableScriptsPlugins = getAvailablePlugins(filter)

        // Each plugin contributes one name per entry, so a plugin "a\b" with entry "c" gives
        // "a/b/c" when the separator is "/".
        val availableScriptsNames =
            availableScriptsPlugins.flatMap(AvailablePluginsProviderGetAvailableScriptsNamesAvailableScriptsClosure(FileSystems.getDefault().separator)).toList()

        logger.debug("${availableScriptsPlugins.asIterable().size} available scripts loaded: ${availableScriptsNames.joinToString("\n")} ")

        return availableScriptsNames
    }

    /**
     * Defaults the source query to every plugin.
     */
    fun getAvailablePlugins(filter: PluginsFilter): Sequence<XdPlugin> = getAvailablePlugins(XdPlugin.all(), filter)

    fun getAvailablePlugins(pluginsQuery: XdQuery<XdPlugin>, filter: PluginsFilter): Sequence<XdPlugin> {
        // The project is looked up once, before filtering. With no id, or an id that finds
        // nothing, the project check at the end of the chain passes every plugin.
        val project = filter.canBeAttachedToProject?.let { XdProject.tryFindById(it) }

        // A criterion left null, or an empty list, is skipped. Name and query matching ignore
        // case, query matches title or name, and tags match on any overlap. The project check
        // keeps only attachable plugins that have no configuration for that project yet.
        val plugins = pluginsQuery
            .asSequence()
            .filter { plugin -> filter.languages.isEmpty() || filter.languages.contains(plugin.language) }
            .filter { plugin -> filter.name == null || plugin.name.contains(filter.name, ignoreCase = true) }
            .filter { plugin ->
                filter.query == null || plugin.title?.contains(filter.query, ignoreCase = true) == true || plugin.name.contains(
                    filter.query,
                    ignoreCase = true,
                )
            }
            .filter { plugin -> filter.isCustom == null || plugin.isCustom == filter.isCustom }
            .filter { plugin -> filter.fromMarketplace == null || plugin.isFromMarketplace == filter.fromMarketplace }
            .filter { plugin -> filter.hasWidgetOrHttp == null || plugin.hasWidgetOrHttp == filter.hasWidgetOrHttp }
            .filter { plugin -> filter.tags.isEmpty() || filter.tags.intersect(plugin.tags.asSequence().map { it.name }.toSet()).isNotEmpty() }
            .filter { plugin -> filter.withScriptingApi || plugin.name != "@jetbrains/youtrack-scripting-api" }
            .filter(AvailablePluginsProviderGetAvailablePluginsPluginsClosure9(filter))
            .filter { plugin ->
                // check if plugin can be enabled for the project
                project == null || (plugin.canBeAttached && plugin.projectConfigurations.filter { it.project eq project }
                    .isEmpty)
            }

        // Debug mode replaces the READ permission check with the debug checks below.
        if (filter.isDebugModeOn) {
            // Hosted instances never offer plugins for debugging.
            if (isYoutrackHosted()) {
                return sequenceOf()
            }
            val filteredPlugins = plugins.filter { plugin -> !plugin.isPredefinedUnmodified && pluginSecurity.canDebug(plugin) }

            return if (importsDebuggerFeatureFlag.isEnabled) {
                filteredPlugins
            } else {
                // With the flag off, only plugins attached to at least one active project remain
                // debuggable.
                filteredPlugins.filter { plugin -> plugin.attachedActiveProjects.isNotEmpty() }
            }
        } else {
            return plugins.filter { plugin -> plugin.isAccessible(Operation.READ, loggedInUser) }
        }
    }

    /**
     * The companion supplies the logger used in getAvailableScriptsNames.
     */
    companion object : KLogging()
}
