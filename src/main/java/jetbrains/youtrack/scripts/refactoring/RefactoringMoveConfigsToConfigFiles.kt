/*
 * For every stored plugin, moves its configuration from legacy blob properties on the plugin
 * entity into dedicated config files, then marks the refactoring as applied. The manifest is
 * always re-serialized from the plugin and written, while settings and entity extensions are moved
 * only when no config file exists yet.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.loader.manifestJsonMarshaller
import jetbrains.youtrack.scripts.persistent.createOrUpdateEntityExtensions
import jetbrains.youtrack.scripts.persistent.createOrUpdateManifest
import jetbrains.youtrack.scripts.persistent.createOrUpdateSettings
import jetbrains.youtrack.scripts.persistent.entityExtensionsFile
import jetbrains.youtrack.scripts.persistent.settingsFile

import kotlinx.dnq.query.asSequence

class RefactoringMoveConfigsToConfigFiles : XdRefactoring() {
    override fun apply() {
        XdPlugin.all().asSequence().forEach { plugin: XdPlugin ->
            addOrMoveManifestJsonToConfigFile(plugin)
            moveSettingsJsonFromResourcesToConfigFile(plugin)
            moveEntityExtensionsFromResourcesToConfigFile(plugin)
        }
        // Reached only after every plugin has been processed.
        markApplied()
    }

    private fun addOrMoveManifestJsonToConfigFile(plugin: XdPlugin) {
        // The manifest is rebuilt from the plugin itself rather than read from the blob, so it is
        // written even when no manifestJson blob exists.
        manifestJsonMarshaller.marshall(plugin).let { json: String ->
            plugin.createOrUpdateManifest(json)
            plugin.entity.deleteBlob("manifestJson")
        }
    }

    private fun moveSettingsJsonFromResourcesToConfigFile(plugin: XdPlugin) {
        // An existing settings file wins; the blob is then left untouched rather than overwriting
        // it.
        if (plugin.settingsFile != null) return
        // A null blob means there are no legacy settings, so nothing is written or deleted.
        plugin.entity.getBlobString("settingsJson")?.let { json: String ->
            plugin.createOrUpdateSettings(json)
            plugin.entity.deleteBlob("settingsJson")
        }
    }

    private fun moveEntityExtensionsFromResourcesToConfigFile(plugin: XdPlugin) {
        // Same rule as for settings: an existing extensions file is never replaced by the legacy
        // blob.
        if (plugin.entityExtensionsFile != null) return
        plugin.entity.getBlobString("entitiesJson")?.let { json: String ->
            plugin.createOrUpdateEntityExtensions(json)
            plugin.entity.deleteBlob("entitiesJson")
        }
    }
}
