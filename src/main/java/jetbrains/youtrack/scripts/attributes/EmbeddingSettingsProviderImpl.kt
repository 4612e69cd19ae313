package jetbrains.youtrack.scripts.attributes

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.app.EmbeddingSettingsProvider
import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.scripts.gaprest.app.settingResolvers
import org.springframework.stereotype.Component

@Component("embeddingSettingsProvider")
class EmbeddingSettingsProviderImpl : EmbeddingSettingsProvider {

  private val mapper: ObjectMapper = ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS)

  private val mapTypeReference: TypeReference<Map<String, *>> = object : TypeReference<Map<String, *>>() {}

  override fun getSettings(embedding: XdAbstractWidgetEmbedding<*>): String? {
    val settingsContainer = embedding.widget.asSettingsContainer
    val settingsAware = asSettingsAware(embedding, settingsContainer.plugin, settingsContainer.settingsExtensionType)
    val settingsMap = LinkedHashMap<String, Any?>()
    settingsContainer.settingsDeclarations.forEach {settingsDeclaration ->
      settingResolvers.getSettingValue(settingsDeclaration, settingsAware)?.let { resolvedValue ->
        settingsMap[settingsDeclaration.name] = resolvedValue
      }
    }
    return mapper.writeValueAsString(settingsMap)
  }

  override fun setSettings(embedding: XdAbstractWidgetEmbedding<*>, values: String?) {
    val settingsContainer = embedding.widget.asSettingsContainer
    val settingsAware = asSettingsAware(embedding, settingsContainer.plugin, settingsContainer.settingsExtensionType)
    if (values == null) return
    val valuesMap: Map<String, *> = mapper.readValue(values, mapTypeReference)

    // settings cache refresh is suppressed while the values are written
    runWith(DisabledSettingsCacheRefresh) {
      settingsContainer.settingsDeclarations.forEach {settingsDeclaration ->
        settingResolvers.setSettingValue(settingsDeclaration, settingsAware, valuesMap[settingsDeclaration.name])
      }
    }
    embedding.setSettingsJsonCache(getSettings(embedding))
  }
}
