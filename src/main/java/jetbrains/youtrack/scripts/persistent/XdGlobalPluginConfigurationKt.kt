/*
 * Gives each plugin a lookup-or-create accessor for its global configuration.
 */
@file:JvmName("XdGlobalPluginConfigurationKt")

package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

// The plugin's global configuration, created on first access
val XdPlugin.globalConfig: XdGlobalPluginConfiguration
    get() {
        return this.run {
            // The first configuration linked to this plugin wins; only when none matches is a new,
            // enabled one created.
            XdGlobalPluginConfiguration.query(XdGlobalPluginConfiguration::plugin eq this).firstOrNull() ?: XdGlobalPluginConfiguration.new(this)
        }
    }
