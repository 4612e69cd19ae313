/*
 * Copies the Hub dashboard's id into the uuid of the XdDashboard it is applied to.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard

internal class RefactoringMigrateHubUserDashboardsAsyncImportDashboardYtDashboardClosure2(private val hubDashboard: Dashboard) : (XdDashboard) -> Unit {
  /**
   * Overwrites any uuid the target already has.
   */
  override fun invoke(target: XdDashboard) {
    target.uuid = hubDashboard.id
  }

}
