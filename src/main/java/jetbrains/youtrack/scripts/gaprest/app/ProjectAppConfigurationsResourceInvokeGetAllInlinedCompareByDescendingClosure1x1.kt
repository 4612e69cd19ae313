/*
 * Descending order by lowercased plugin title, produced by swapping the arguments to
 * compareValues.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import java.util.Comparator

class ProjectAppConfigurationsResourceInvokeGetAllInlinedCompareByDescendingClosure1x1 :
  Comparator<XdProjectPluginConfiguration> {
  override fun compare(a: XdProjectPluginConfiguration, b: XdProjectPluginConfiguration): Int {
    // Because b comes first, titled plugins precede untitled ones, and "beta" sorts ahead of
    // "Alpha".
    return compareValues(b.plugin.title?.lowercase(), a.plugin.title?.lowercase())
  }
}
