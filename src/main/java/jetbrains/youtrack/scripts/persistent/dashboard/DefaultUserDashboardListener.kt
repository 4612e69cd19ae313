/*
 * Creates a default dashboard for each newly added user. System users are skipped, and so is any
 * user added while the application state is not RUNNING.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.service.defaultDashboardService
import org.springframework.stereotype.Component

@Component
class DefaultUserDashboardListener : SelfRegisteredXdListener<XdUser>() {
    override fun addedSync(added: XdUser) {
        val applicationState = applicationStateHolder.get()

        // The state is read before the check, so a user added outside RUNNING never gets a
        // dashboard from this listener.
        if (added.isSystem || applicationState != ApplicationState.RUNNING) return

        defaultDashboardService.createDefaultUserDashboard(added)
    }
}
