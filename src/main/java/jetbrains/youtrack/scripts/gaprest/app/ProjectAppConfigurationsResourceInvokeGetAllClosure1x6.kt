/*
 * Optional filter on the plugin's isFromMarketplace flag. Null accepts every configuration, and
 * true or false keeps only the exact matches.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

internal class ProjectAppConfigurationsResourceInvokeGetAllClosure1x6(private val fromMarketplace: Boolean?) : Function1<XdProjectPluginConfiguration, Boolean> {

  override fun invoke(configuration: XdProjectPluginConfiguration): Boolean {
    return fromMarketplace == null || configuration.plugin.isFromMarketplace == fromMarketplace
  }
}
