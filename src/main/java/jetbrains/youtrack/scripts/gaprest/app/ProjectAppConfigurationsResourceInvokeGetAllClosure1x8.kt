/*
 * Predicate that keeps wrapped configurations whose canAccess() returns true.
 */
package jetbrains.youtrack.scripts.gaprest.app

internal object ProjectAppConfigurationsResourceInvokeGetAllClosure1x8 : Function1<ProjectAppConfiguration, Boolean> {

  override fun invoke(configuration: ProjectAppConfiguration): Boolean {
    return configuration.canAccess()
  }
}
