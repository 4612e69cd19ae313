/*
 * On the application's first start, once it reaches RUNNING, creates dashboards for the guest and
 * root users. The user listener acts only on users added while RUNNING.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.FirstStartOnly
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.scripts.service.defaultDashboardService
import org.springframework.stereotype.Component

@Component
class InitialUsersDashboardListener : AppLifecycleListener {

    @OnApplicationState(ApplicationState.RUNNING)
    @FirstStartOnly
    fun changed() {
        // The guest gets its own guest dashboard, and root gets the normal default user dashboard.
        defaultDashboardService.createGuestUserDashboard(userService.guest)
        defaultDashboardService.createDefaultUserDashboard(userService.root)
    }
}
