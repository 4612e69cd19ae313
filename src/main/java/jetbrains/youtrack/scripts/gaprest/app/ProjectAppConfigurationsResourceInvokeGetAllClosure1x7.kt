/*
 * Stateless mapper from a persistent configuration to ProjectAppConfiguration. It passes the
 * target class and the configuration's raw entity to XodusDatabase.wrap.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

/**
 * Declared as an object, so one shared instance serves every call; it holds no state.
 */
internal object ProjectAppConfigurationsResourceInvokeGetAllClosure1x7 :
  Function1<XdProjectPluginConfiguration, ProjectAppConfiguration> {

  // Wraps the underlying entity into its REST representation
  override fun invoke(configuration: XdProjectPluginConfiguration): ProjectAppConfiguration {
    return XodusDatabase.wrap(ProjectAppConfiguration::class.java, configuration.entity)
  }
}
