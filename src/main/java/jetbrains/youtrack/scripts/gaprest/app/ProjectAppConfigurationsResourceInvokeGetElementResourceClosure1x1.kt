/*
 * Serves one project app configuration as an element of a root sequence resource and resolves its
 * sub-resources by property. The pluggableObjectUsages property gets a dedicated resource built
 * from the element and that property. Every other property falls back to the default
 * delegate-based lookup.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import kotlin.reflect.KProperty1

// The pluggable object usages of a project app configuration are served as a sequence with sub-resources
class ProjectAppConfigurationsResourceInvokeGetElementResourceClosure1x1 internal constructor(
  private val element: ProjectAppConfiguration, resource: ProjectAppConfigurationsResourceInvokeClosure
) : RootSequenceElementResource<ProjectAppConfiguration>(element, resource), DelegateBasedSubResourceGetter<ProjectAppConfiguration> {
  override fun doGetSubResource(property: KProperty1<ProjectAppConfiguration, *>): Any? {
    // Matching is by property name only, so any property reference with this name takes the
    // dedicated branch.
    if (property.name == ProjectAppConfiguration::pluggableObjectUsages.name) {
      @Suppress("UNCHECKED_CAST")
      return ProjectAppConfigurationsResourceInvokeGetElementResourceDoGetSubResourceClosure1x1x1(
        element, property as KProperty1<ProjectAppConfiguration, Sequence<PluggableObjectUsage>>
      )
    }
    return super<DelegateBasedSubResourceGetter>.doGetSubResource(property)
  }
}
