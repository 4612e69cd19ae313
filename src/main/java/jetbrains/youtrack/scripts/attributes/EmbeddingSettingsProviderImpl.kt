/*
 * Converts a widget embedding's plugged settings to and from a JSON object. getSettings resolves
 * each declared setting through settingResolvers and serializes the values that are not null.
 * setSettings parses the JSON and writes every declared setting while the per-thread refresh flag
 * is on, then rebuilds the embedding's JSON cache once. The asSettingsAware extension adapts an
 * embedding into a PluggedSettingsAware that looks settings up by plugin and extended entity type.
 * It refreshes the cache after a single write unless that flag is on.
 */
package jetbrains.youtrack.scripts.attributes

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.app.EmbeddingSettingsProvider
import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.charisma.persistent.app.embeddingSettingsProvider
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import jetbrains.youtrack.scripts.gaprest.app.settingResolvers
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component("embeddingSettingsProvider")
class EmbeddingSettingsProviderImpl : EmbeddingSettingsProvider {

  /**
   * Integral JSON numbers are read as Long instead of Integer, so small and large numbers arrive
   * with the same type.
   */
  private val mapper: ObjectMapper = ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS)

  private val mapTypeReference: TypeReference<Map<String, *>> = object : TypeReference<Map<String, *>>() {}

  override fun getSettings(embedding: XdAbstractWidgetEmbedding<*>): String? {
    val settingsContainer = embedding.widget.asSettingsContainer
    val settingsAware = embedding.asSettingsAware(settingsContainer.plugin, settingsContainer.settingsExtensionType)
    val settingsMap = LinkedHashMap<String, Any?>()
    // Settings that resolve to null get no key in the JSON; LinkedHashMap keeps declaration order.
    settingsContainer.settingsDeclarations.forEach {settingsDeclaration ->
      settingResolvers.getSettingValue(settingsDeclaration, settingsAware)?.let { resolvedValue ->
        settingsMap[settingsDeclaration.name] = resolvedValue
      }
    }
    return mapper.writeValueAsString(settingsMap)
  }

  override fun setSettings(embedding: XdAbstractWidgetEmbedding<*>, values: String?) {
    val settingsContainer = embedding.widget.asSettingsContainer
    val settingsAware = embedding.asSettingsAware(settingsContainer.plugin, settingsContainer.settingsExtensionType)
    // A null JSON leaves every setting and the cache unchanged.
    if (values == null) return
    val valuesMap: Map<String, *> = mapper.readValue(values, mapTypeReference)

    // settings cache refresh is suppressed while the values are written
    runWith(DisabledSettingsCacheRefresh) {
      // Every declaration is written, so a setting missing from the JSON is set to null rather
      // than kept.
      settingsContainer.settingsDeclarations.forEach {settingsDeclaration ->
        settingResolvers.setSettingValue(settingsDeclaration, settingsAware, valuesMap[settingsDeclaration.name])
      }
    }
    // One cache rebuild after all writes replaces the per-setting refreshes suppressed above.
    embedding.settingsJsonCache = getSettings(embedding)
  }
}

fun XdAbstractWidgetEmbedding<*>.asSettingsAware(
    plugin: XdPlugin,
    settingsExtensionType: String
): PluggedSettingsAware = object : PluggedSettingsAware {

    override fun getSettingValue(name: String, scope: XdAttributeScope?): Any? {
        // Asking for a name with no matching declaration throws instead of returning null.
        val declaration = settingsDeclarationsQuery
            .filter { eq(it.name, name) }
            .firstOrNull()
            ?: throw IllegalArgumentException("Setting '$name' is not declared for widget '${this@asSettingsAware.widget.key}'")
        return declaration.getValue(this@asSettingsAware)
    }

    override fun setSettingValue(name: String, value: Any?) {
        settingsDeclarationsQuery
            .filter { eq(it.name, name) }
            .firstOrNull()
            ?.setValue(this@asSettingsAware, value)
            ?: throw IllegalArgumentException("Setting '$name' is not declared for widget '${this@asSettingsAware.widget.key}'")
        // Each single write refreshes the cache, except inside setSettings on this thread.
        if (!DisabledSettingsCacheRefresh.isOn) {
            refreshSettingsCache()
        }
    }

    // Rebuilt on every access; matches declarations by the captured plugin and extension type.
    private val settingsDeclarationsQuery: XdQuery<XdPluggedAttributeDeclaration>
        get() = XdPluggedAttributeDeclaration.query(
            XdPluggedAttributeDeclaration::plugin eq plugin and
                (XdPluggedAttributeDeclaration::extendedEntityType eq settingsExtensionType)
        )

    private fun refreshSettingsCache() {
        val embedding = this@asSettingsAware
        // A failed refresh is only logged, so the written value stays and the cache keeps its old
        // JSON.
        try {
            embedding.settingsJsonCache = embeddingSettingsProvider.getSettings(embedding)
        } catch (e: Exception) {
            logger.warn { "Cannot refresh settings cache for ${embedding.widget.scriptPackage.name}/${embedding.widget.key} widget" }
        }
    }
}
