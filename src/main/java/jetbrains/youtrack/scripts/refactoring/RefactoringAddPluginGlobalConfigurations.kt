/*
 * Migration that gives each plugin a global configuration and places that plugin's parentless
 * configurations under it. For every plugin that has no XdGlobalPluginConfiguration yet, it
 * creates one, then reparents each root configuration to it in batches before marking itself
 * applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.scripts.persistent.XdGlobalPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class RefactoringAddPluginGlobalConfigurations : XdRefactoring() {
    override fun apply() {
        XdPlugin.all().asSequence().forEach { plugin ->
            if (XdGlobalPluginConfiguration.query(XdGlobalPluginConfiguration::plugin eq plugin).isEmpty) {
                val globalConfig = XdGlobalPluginConfiguration.new(plugin)
                // Root configurations of the plugin: those without a parent configuration
                val rootConfigsQuery = XdPluginConfiguration.query(
                    (XdPluginConfiguration::plugin eq plugin) and (XdPluginConfiguration::parentConfiguration eq null)
                )
                // toList materializes the roots first, so setting parentConfiguration inside the
                // loop does not shrink the query being iterated.
                rootConfigsQuery.toList().processInBatches(
                    "Set global configuration for ${plugin.name} root configurations: processed %d"
                ) { config ->
                    config.parentConfiguration = globalConfig
                }
            }
        }
        markApplied()
    }
}
