/*
 * Optional boolean filter. A null flag accepts every configuration, while true or false keeps only
 * those whose plugin's hasWidgetOrHttp equals it.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

internal class ProjectAppConfigurationsResourceInvokeGetAllClosure1x4(private val hasWidgetOrHttp: Boolean?) : Function1<XdProjectPluginConfiguration, Boolean> {

  override fun invoke(configuration: XdProjectPluginConfiguration): Boolean {
    return hasWidgetOrHttp == null || configuration.plugin.hasWidgetOrHttp == hasWidgetOrHttp
  }
}
