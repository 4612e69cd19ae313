/*
 * Describes an entity owning settings declarations: its plugin, backing entity, optional JSON
 * schema and path, and the declarations as a sequence.
 */
package jetbrains.youtrack.scripts.attributes

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration

import kotlin.sequences.Sequence

import kotlinx.dnq.XdEntity

/**
 * Common interface for entities which contain settings declarations.
 */
interface SettingsDeclarationContainer {

    /**
     * Key matched against each declaration's extended entity type.
     */
    val settingsExtensionType: String

    val plugin: XdPlugin

    val originalXdEntity: XdEntity

    val settingsSchemaJson: String?

    val settingsSchemaPath: String?

    val settingsDeclarations: Sequence<XdPluggedAttributeDeclaration>

}
