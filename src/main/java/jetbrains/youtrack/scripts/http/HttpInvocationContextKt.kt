/*
 * Chooses the plugin's configuration for a context: the project configuration found for this
 * plugin and project, or globalConfig when project is null or none is found.
 */
package jetbrains.youtrack.scripts.http

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.globalConfig

internal fun XdPlugin.contextPluginConfiguration(project: XdProject?): XdAbstractPluginConfiguration =
  project?.let { XdProjectPluginConfiguration.find(it, this) } ?:
  globalConfig
