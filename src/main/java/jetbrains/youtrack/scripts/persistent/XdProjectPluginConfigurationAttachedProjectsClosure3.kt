/*
 * Maps a project plugin configuration to its project, which may be null.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject

internal val XdProjectPluginConfigurationAttachedProjectsClosure3: (XdProjectPluginConfiguration) -> XdProject? = { it.project }
