/*
 * Defines a plugin configuration entity kept in the transient store. Its companion factory ties
 * each new instance to a plugin and places it under that plugin's global configuration. Its
 * attribute scope is UMBRELLA.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.XdNaturalEntityType

open class XdUmbrellaPluginConfiguration(entity: Entity) : XdPluginConfiguration(entity) {

    companion object : XdNaturalEntityType<XdUmbrellaPluginConfiguration>(storeContainer = TransientStoreContainer) {
        /**
         * The init block runs inside super.new before plugin and parentConfiguration are assigned,
         * so any values init gives those two properties are overwritten.
         */
        fun new(plugin: XdPlugin, init: XdUmbrellaPluginConfiguration.() -> Unit = {}): XdUmbrellaPluginConfiguration {
            return super.new(init).apply {
                this.plugin = plugin
                parentConfiguration = plugin.globalConfig
            }
        }
    }

    override val initAttributeScope: XdAttributeScope
        get() = XdAttributeScope.UMBRELLA

}
