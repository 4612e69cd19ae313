/*
 * Text predicate over plugin configurations. A null or blank search text accepts every
 * configuration; otherwise a configuration passes when the plugin's title or name contains the
 * text, ignoring case.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

internal class ProjectAppConfigurationsResourceInvokeGetAllClosure1x2(
  private val searchText: String?
) : Function1<XdProjectPluginConfiguration, Boolean> {

  override fun invoke(configuration: XdProjectPluginConfiguration): Boolean {
    return if (searchText.isNullOrBlank()) {
      true
    } else {
      // A null title yields null, and == true turns that into false, leaving the name check. For
      // example, "bot" matches the name "MyBot".
      configuration.plugin.title?.contains(searchText, true) == true ||
          configuration.plugin.name.contains(searchText, true)
    }
  }
}
