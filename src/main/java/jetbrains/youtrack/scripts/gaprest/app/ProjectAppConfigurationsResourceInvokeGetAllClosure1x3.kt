/*
 * Tag predicate. A null or empty tag set accepts everything; otherwise a configuration passes when
 * its plugin has at least one tag whose name is in the set.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import kotlinx.dnq.query.asSequence

internal class ProjectAppConfigurationsResourceInvokeGetAllClosure1x3(private val tags: Set<String>?) : Function1<XdProjectPluginConfiguration, Boolean> {

  override fun invoke(configuration: XdProjectPluginConfiguration): Boolean {
    return if (tags == null || tags.isEmpty()) {
      true
    } else {
      // Example: plugin tags {ui, chat} and filter {chat} intersect to {chat}, which is non-empty,
      // so the configuration passes.
      configuration.plugin.tags.asSequence().map { it.name }.toSet().intersect(tags).isNotEmpty()
    }
  }
}
