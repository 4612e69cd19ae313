/*
 * Exposes the entry configuration's pluginConfiguration property as a reference for link
 * definitions.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.reflect.KMutableProperty1

internal val XdAbstractPluginConfigurationEntryConfigurationsClosure2: KMutableProperty1<XdAbstractPluginEntryConfiguration, XdAbstractPluginConfiguration> 
    get()  = XdAbstractPluginEntryConfiguration::pluginConfiguration
