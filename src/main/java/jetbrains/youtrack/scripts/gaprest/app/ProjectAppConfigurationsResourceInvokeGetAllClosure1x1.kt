/*
 * Builds a query-level filter that matches plugin configurations whose project is the captured
 * project's entity. The result is a searching node rather than an in-memory boolean check.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class ProjectAppConfigurationsResourceInvokeGetAllClosure1x1(
  private val item: Project
) : Function2<FilteringContext, XdProjectPluginConfiguration, XdSearchingNode> {

  // Keeps only configurations that belong to the given project
  override fun invoke(filter: FilteringContext, configuration: XdProjectPluginConfiguration): XdSearchingNode {
    // with(filter) brings the FilteringContext into scope so that eq builds a query node, not a
    // direct value comparison.
    return with(filter) {
      configuration.project eq item.xdEntity
    }
  }
}
