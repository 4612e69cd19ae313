/*
 * Maps a project plugin configuration to its plugin, possibly null.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin

internal val XdProjectPluginConfigurationPluginsClosure2: (XdProjectPluginConfiguration) -> XdPlugin? = { it.plugin }
