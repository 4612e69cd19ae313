/*
 * Keeps the missingRequiredSettings flag on an app's global configuration and on each of its
 * project configurations in step with whether a value exists for every required setting
 * declaration. The broken checks only ever set the flag to true, and the fixed checks only ever
 * clear it. checkSettingRequirements recomputes the flag both ways for one project configuration,
 * and deleting the settings schema clears every flag. The global configuration is judged only by
 * declarations that pass affectsGlobalConfig, while project configurations are judged by all
 * required declarations. The log messages treat a flagged configuration as a disabled app.
 */
package jetbrains.youtrack.scripts.attributes.service

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.attributes.SettingsDeclarationContainer
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.attributeDeclarations
import jetbrains.youtrack.scripts.persistent.canBeAttached
import jetbrains.youtrack.scripts.persistent.globalConfig
import jetbrains.youtrack.scripts.persistent.projectConfigurations
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class AppSettingsService(@Autowired @Qualifier("declarationObjectMapper") objectMapper: ObjectMapper)
    : AbstractSettingsService(objectMapper) {

    companion object : KLogging()

    /**
     * With the schema gone no declaration can be unmet, so the global flag and the flag on every
     * project configuration are reset.
     */
    override fun onSettingsSchemaDelete(settingsContainer: SettingsDeclarationContainer) {
        settingsContainer.plugin.globalConfig.missingRequiredSettings = false
        settingsContainer.plugin.projectConfigurations.asSequence().forEach {
            it.missingRequiredSettings = false
        }
    }

    override fun localizedErrorPrefix(settingsContainer: SettingsDeclarationContainer): String =
        localizer.localizedMsg("SettingsService.App_settings_declaration_error_prefix")

    /**
     * True when any required declaration of the plugin has no parameter in this configuration,
     * whatever its scope; false otherwise, including when the plugin declares nothing.
     */
    fun checkSettingRequirements(pluginConfig: XdProjectPluginConfiguration) {
        pluginConfig.missingRequiredSettings = pluginConfig.plugin.attributeDeclarations
            .asSequence()
            .any { it.required && !pluginConfig.hasParameter(it.name) }
    }

    /**
     * Only raises flags and never clears them, so a configuration already flagged for another
     * setting stays flagged; non-required declarations change nothing.
     */
    fun checkIfSettingRequirementBroken(declaration: XdPluggedAttributeDeclaration) {
        if (!declaration.required) return

        // Every project configuration is checked, even for a GLOBAL-scoped declaration.
        for (config in declaration.plugin.projectConfigurations.asSequence()) {
            if (!config.hasParameter(declaration.name)) {
                config.missingRequiredSettings = true
                logger.info {
                    "Required setting '${declaration.name}' for app '${declaration.plugin.name}" +
                            " is not set in project ${config.project.shortName}." +
                            " The app is disabled for the project."
                }
            }
        }

        val globalConfig = declaration.plugin.globalConfig
        // A PROJECT-scoped declaration never flags the global configuration, even when the global
        // configuration lacks its value.
        if (declaration.affectsGlobalConfig && !globalConfig.hasParameter(declaration.name)) {
            globalConfig.missingRequiredSettings = true
            logger.info {
                "Required global setting '${declaration.name}' for app '${declaration.plugin.name}" +
                        " is not set. The app is disabled."
            }
        }
    }

    /**
     * Runs the single-declaration check for each required declaration of the plugin, so each
     * configuration lacking any one of them ends up flagged.
     */
    fun checkIfSettingRequirementBroken(plugin: XdPlugin) {
        getRequiredSettingDeclarations(plugin).asSequence().forEach { checkIfSettingRequirementBroken(it) }
    }

    /**
     * A configuration is cleared only when it has a parameter for every required declaration;
     * otherwise its flag is left as it was.
     */
    fun checkIfSettingRequirementFixed(plugin: XdPlugin) {
        // Materialized once because the same list is tested against every project configuration
        // and the global one.
        val requiredDeclarations = getRequiredSettingDeclarations(plugin).toList()
        plugin.projectConfigurations.asSequence().forEach { config ->
            if (requiredDeclarations.isEmpty() || requiredDeclarations.all { config.hasParameter(it.name) }) {
                config.missingRequiredSettings = false
                logger.info {
                    "All required settings are set for app '${plugin.name} in project ${config.project.shortName}." +
                            " The app is enabled for the project."
                }
            }
        }
        val globalConfig = plugin.globalConfig
        // Only declarations that affect the global configuration count here. For example, if every
        // required declaration is PROJECT-scoped, the filtered list is empty, all() returns true,
        // and the global flag is cleared.
        if (requiredDeclarations.isEmpty() || requiredDeclarations.filter { it.affectsGlobalConfig }.all {
                globalConfig.hasParameter(it.name)
            }
        ) {
            // Logs only when the flag actually changes from set to cleared.
            if (globalConfig.missingRequiredSettings) {
                logger.info {
                    "All required global settings for app '${plugin.name}' are set. The app is enabled."
                }
            }
            globalConfig.missingRequiredSettings = false
        }
    }

    /**
     * Lazy query for the plugin's declarations with required set to true.
     */
    fun getRequiredSettingDeclarations(plugin: XdPlugin): XdQuery<XdPluggedAttributeDeclaration> =
        XdPluggedAttributeDeclaration.query(
            XdPluggedAttributeDeclaration::plugin eq plugin and
                    (XdPluggedAttributeDeclaration::required eq true)
        )

    // Global-scoped settings, and unscoped settings of apps that can't be attached to projects,
    // are checked against the global configuration
    private val XdPluggedAttributeDeclaration.affectsGlobalConfig: Boolean
        get() =
            scope != XdAttributeScope.PROJECT && (scope == XdAttributeScope.GLOBAL || !plugin.canBeAttached)
}
