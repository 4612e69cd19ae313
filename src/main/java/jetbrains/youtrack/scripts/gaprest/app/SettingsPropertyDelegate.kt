/*
 * Exposes an app configuration's settings for one attribute scope as a single JSON string
 * property. Reading finds the configuration for the scope, asks the resolvers for each declared
 * setting and serializes the non-null results. Writing validates the JSON against the app's
 * settings schema, parses it into a map and stores each declared setting of this scope through the
 * resolvers. After each stored value of a required setting, the settings service is told whether
 * that requirement is now broken or fixed.
 */
package jetbrains.youtrack.scripts.gaprest.app

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.attributes.service.appSettingsService
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.settingsFile
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty

class SettingsPropertyDelegate(private val scope: XdAttributeScope) : PropertyDelegate<AppConfiguration, String?>() {
  /**
   * Integers are parsed as Long, so 5 arrives as 5L rather than as Int.
   */
  private val mapper = ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS)
  private val mapTypeReference = object : TypeReference<Map<String, Any>>() {}

  override fun getValue(thisRef: AppConfiguration, property: KProperty<*>): String? {
     val configuration = getConfigurationForScope(thisRef)
     val settingsMap = getSettings(configuration)
     return mapper.writeValueAsString(settingsMap)
  }

  private fun getSettings(configuration: XdAbstractPluginConfiguration): Map<String, Any?> {
    val settingsMap = mutableMapOf<String, Any>()
    configuration.findAllParameterDeclarations().forEach { declaration ->
      settingResolvers.getSettingValue(declaration, configuration, configuration.attributeScope)?.let {
        settingsMap[declaration.name] = it
      }
    }
    return settingsMap
  }

  override fun setValue(thisRef: AppConfiguration, property: KProperty<*>, value: String?) {
    val configuration = getConfigurationForScope(thisRef)

    // The scope lookup above runs first, so a missing configuration still fails even when the
    // value is null, which otherwise changes nothing.
    value ?: return

    validate(value, configuration)

    // A declared setting whose key is absent from the JSON gets null and is cleared.
    val valuesMap = mapper.readValue(value, mapTypeReference)
    configuration.findAllParameterDeclarations().forEach { declaration ->
      if (declaration.scope == null || declaration.scope == configuration.attributeScope) {
        val settingValue = valuesMap[declaration.name]
        settingResolvers.setSettingValue(declaration, configuration, settingValue)
        if (settingValue == null && declaration.required) {
          appSettingsService.checkIfSettingRequirementBroken(declaration)
        }
        if (settingValue != null && declaration.required) {
          appSettingsService.checkIfSettingRequirementFixed(declaration.plugin)
        }
      }
    }
  }

  private fun validate(settings: String, configuration: XdAbstractPluginConfiguration) {
    val settingsSchema = configuration.plugin.settingsFile?.content
      ?: error("App settings.json not found")

    val messages = settingsValidator.validate(settingsSchema, settings)
    // Violations of the "required" keyword do not reject the input; such settings are stored as
    // null and reported through the requirement checks instead.
    val errors = messages.filter { it.reasonKey != "required" }
    if (errors.isNotEmpty())
      throw BadRequestException(
        localizer.localizedMsg(
          "SettingsPropertyDelegate.App_settings_are_invalid_{0}",
          messages.joinToString("\n") { it.message }
        )
      )
  }

  /**
   * Walks from the entity up its parent chain until a configuration has the delegate's scope, and
   * fails if the chain ends first.
   */
  private fun getConfigurationForScope(thisRef: AppConfiguration): XdAbstractPluginConfiguration {
    var config: XdAbstractPluginConfiguration? = thisRef.xdEntity

    while (config != null) {
      if (config.attributeScope == scope) return config
      config = config.parentConfiguration
    }

    error("Configuration for scope ${scope.name} does not exist")
  }
}
