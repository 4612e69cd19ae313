/*
 * Read-only sequence sub-resource over a configuration's PluggableObjectUsage values. The base
 * class receives the configuration and the property that yields the sequence. This subclass
 * decides how each element is exposed.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import kotlin.reflect.KProperty1

class ProjectAppConfigurationsResourceInvokeGetElementResourceDoGetSubResourceClosure1x1x1 internal constructor(
  element: ProjectAppConfiguration, superCallParam: KProperty1<ProjectAppConfiguration, Sequence<PluggableObjectUsage>>
) : ReadOnlySequenceWithSubResources<ProjectAppConfiguration, PluggableObjectUsage>(element, superCallParam) {
  override fun getElementResource(element: PluggableObjectUsage): Any {
    // Each usage is served as a single value that can carry its own sub-resources, not as a plain
    // value.
    return element.singleValueWithSubResources()
  }
}
