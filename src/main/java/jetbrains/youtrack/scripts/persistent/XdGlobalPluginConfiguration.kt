/*
 * Stores a plugin's global-scope configuration and answers settings-declaration queries for it.
 * The companion's new creates the entity already enabled and bound to a plugin, then runs the
 * caller's init block. The getters derive everything else: the attribute scope is always GLOBAL,
 * the extension type is the stored entity type, and the schema text comes from the plugin's
 * settings file. Visibility is kept as optional links to user groups and users.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.scripts.attributes.SettingsDeclarationContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N
import kotlin.sequences.Sequence

open class XdGlobalPluginConfiguration(entity: Entity) : XdAbstractPluginConfiguration(entity), SettingsDeclarationContainer {
    companion object : XdNaturalEntityType<XdGlobalPluginConfiguration>("GlobalPluginConfiguration", TransientStoreContainer) {
        /**
         * init runs after enabled and plugin are set, so the block can read those values or
         * override them.
         */
        fun new(plugin: XdPlugin, init: XdGlobalPluginConfiguration.() -> Unit = {}): XdGlobalPluginConfiguration {
            return XdGlobalPluginConfiguration.new {
                this.enabled = true
                this.plugin = plugin
                init()
            }
        }
    }

    override val visibleToGroups by xdLink0_N(XdUserGroup)
    override val visibleToUsers by xdLink0_N(XdUser)

    override val initAttributeScope: XdAttributeScope
        get() {
            return XdAttributeScope.GLOBAL
        }

    override val settingsExtensionType: String
        get() {
            return entity.type
        }

    override val settingsSchemaJson: String?
        get() {
            val settingsFile = plugin.settingsFile
            // Null when the plugin has no settings file, even though the schema path below is
            // always reported.
            return settingsFile?.content
        }

    override val settingsSchemaPath: String?
        get() {
            return "settings.json"
        }

    override val settingsDeclarations: Sequence<XdPluggedAttributeDeclaration>
        get() {
            // Declarations are looked up each time the property is read, not cached on this
            // entity.
            return findAllParameterDeclarations()
        }

    override val originalXdEntity: XdEntity
        get() {
            return this
        }
}
