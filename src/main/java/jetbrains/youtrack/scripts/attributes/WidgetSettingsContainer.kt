package jetbrains.youtrack.scripts.attributes

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.findResource

import kotlin.sequences.Sequence

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Adapts a widget to the settings-container interface. Its key joins the widget entity's type and
 * id. Its declarations are those whose plugin is the widget's script package and whose extended
 * entity type equals that key. The schema is read from the plugin's resources under widgets/.
 */
class WidgetSettingsContainer(val widget: XdWidget) : SettingsDeclarationContainer {
    override val settingsExtensionType: String
        get() = widget.settingsExtensionType
    override val settingsDeclarations: Sequence<XdPluggedAttributeDeclaration>
        get() = settingsDeclarationsQuery.asSequence()
    override val plugin: XdPlugin
        get() = widget.scriptPackage
    override val originalXdEntity: XdEntity
        get() = widget
    /**
     * Null when no path is set, the resource is missing, or it has no content. Otherwise the whole
     * resource is read as text and the reader is closed.
     */
    override val settingsSchemaJson: String?
        get() = settingsSchemaPath?.let { plugin.findResource(it)?.content?.bufferedReader()?.use { reader -> reader.readText() } }
    override val settingsSchemaPath: String?
        get() = widget.settingsSchemaPath?.let { "widgets/$it" }

    /**
     * A getter, so each access builds a new query from the current plugin and key.
     */
    private val settingsDeclarationsQuery: XdQuery<XdPluggedAttributeDeclaration>
        get() = XdPluggedAttributeDeclaration.query(
            (XdPluggedAttributeDeclaration::plugin eq plugin) and
                    (XdPluggedAttributeDeclaration::extendedEntityType eq settingsExtensionType)
        )
}

/**
 * Example: entity type Widget with xdId 42 gives Widget_42.
 */
val XdWidget.settingsExtensionType: String
    get() = "${entity.type}_${xdId}"

/**
 * Creates a new wrapper on every access.
 */
val XdWidget.asSettingsContainer: WidgetSettingsContainer
    get() = WidgetSettingsContainer(this)
