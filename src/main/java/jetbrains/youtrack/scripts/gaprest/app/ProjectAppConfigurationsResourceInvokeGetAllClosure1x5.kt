/*
 * Optional filter on the plugin's isCustom flag. Null accepts every configuration; true or false
 * keeps only the exact matches.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

internal class ProjectAppConfigurationsResourceInvokeGetAllClosure1x5(private val isCustom: Boolean?) : Function1<XdProjectPluginConfiguration, Boolean> {

  override fun invoke(configuration: XdProjectPluginConfiguration): Boolean {
    return isCustom == null || configuration.plugin.isCustom == isCustom
  }
}
