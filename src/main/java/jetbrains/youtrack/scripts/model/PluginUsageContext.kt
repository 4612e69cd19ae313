package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration

/**
 * Entity that remembers its referring context and can take settings from it
 */
interface PluginUsageContext {
    /**
     * Configuration the referring context supplies settings from.
     */
    val pluginConfiguration: XdPluginConfiguration
}
