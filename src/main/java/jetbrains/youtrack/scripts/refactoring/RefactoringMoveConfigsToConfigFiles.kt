package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.loader.getManifestJsonMarshaller
import jetbrains.youtrack.scripts.persistent.createOrUpdateEntityExtensions
import jetbrains.youtrack.scripts.persistent.createOrUpdateManifest
import jetbrains.youtrack.scripts.persistent.createOrUpdateSettings
import jetbrains.youtrack.scripts.persistent.getEntityExtensionsFile
import jetbrains.youtrack.scripts.persistent.getSettingsFile

import kotlinx.dnq.query.asSequence

class RefactoringMoveConfigsToConfigFiles : XdRefactoring() {
    override fun apply() {
        XdPlugin.all().asSequence().forEach { plugin: XdPlugin ->
            addOrMoveManifestJsonToConfigFile(plugin)
            moveSettingsJsonFromResourcesToConfigFile(plugin)
            moveEntityExtensionsFromResourcesToConfigFile(plugin)
        }
        markApplied()
    }

    private fun addOrMoveManifestJsonToConfigFile(plugin: XdPlugin) {
        getManifestJsonMarshaller().marshall(plugin).let { json: String ->
            createOrUpdateManifest(plugin, json)
            plugin.entity.deleteBlob("manifestJson")
        }
    }

    private fun moveSettingsJsonFromResourcesToConfigFile(plugin: XdPlugin) {
        if (getSettingsFile(plugin) != null) return
        plugin.entity.getBlobString("settingsJson")?.let { json: String ->
            createOrUpdateSettings(plugin, json)
            plugin.entity.deleteBlob("settingsJson")
        }
    }

    private fun moveEntityExtensionsFromResourcesToConfigFile(plugin: XdPlugin) {
        if (getEntityExtensionsFile(plugin) != null) return
        plugin.entity.getBlobString("entitiesJson")?.let { json: String ->
            createOrUpdateEntityExtensions(plugin, json)
            plugin.entity.deleteBlob("entitiesJson")
        }
    }
}
