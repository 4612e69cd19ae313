/*
 * Query filter that matches only plugin entry configurations whose enabled property equals true.
 */
package jetbrains.youtrack.scripts.persistent

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal val XdProjectPluginConfigurationActiveConfigurationsClosure: FilteringContext.(XdPluginEntryConfiguration) -> XdSearchingNode = {
  it.enabled eq true
}
