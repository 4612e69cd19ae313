package jetbrains.youtrack.scripts.attributes

import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.charisma.persistent.app.embeddingSettingsProvider
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

fun XdAbstractWidgetEmbedding<*>.asSettingsAware(
    plugin: XdPlugin,
    settingsExtensionType: String
): PluggedSettingsAware = object : PluggedSettingsAware {

    override fun getSettingValue(name: String, scope: XdAttributeScope?): Any? {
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
        if (!DisabledSettingsCacheRefresh.isOn) {
            refreshSettingsCache()
        }
    }

    private val settingsDeclarationsQuery: XdQuery<XdPluggedAttributeDeclaration>
        get() = XdPluggedAttributeDeclaration.query(
            XdPluggedAttributeDeclaration::plugin eq plugin and
                (XdPluggedAttributeDeclaration::extendedEntityType eq settingsExtensionType)
        )

    private fun refreshSettingsCache() {
        val embedding = this@asSettingsAware
        try {
            embedding.settingsJsonCache = embeddingSettingsProvider.getSettings(embedding)
        } catch (e: Exception) {
            logger.warn { "Cannot refresh settings cache for ${embedding.widget.scriptPackage.name}/${embedding.widget.key} widget" }
        }
    }
}
