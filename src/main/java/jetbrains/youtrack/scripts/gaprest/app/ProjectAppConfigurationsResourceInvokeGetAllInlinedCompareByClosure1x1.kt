/*
 * Ascending order of configurations by plugin title, lowercased so that letter case does not
 * affect the order.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import java.util.Comparator

class ProjectAppConfigurationsResourceInvokeGetAllInlinedCompareByClosure1x1 : Comparator<XdProjectPluginConfiguration> {
  override fun compare(a: XdProjectPluginConfiguration, b: XdProjectPluginConfiguration): Int {
    // compareValues places null before any string, so untitled plugins come first. "alpha" sorts
    // before "Beta".
    return compareValues(
      a.plugin.title?.lowercase(), b.plugin.title?.lowercase()
    )
  }
}
