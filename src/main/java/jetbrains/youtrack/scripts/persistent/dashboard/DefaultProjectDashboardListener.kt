/*
 * Creates a default project dashboard for each newly added project. This happens only while the
 * application state is RUNNING, so projects added in any other state get no default dashboard.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.service.defaultDashboardService
import org.springframework.stereotype.Component

@Component
class DefaultProjectDashboardListener : SelfRegisteredXdListener<XdProject>() {
    /**
     * This is the largest possible priority value, and it sets this listener's order among the
     * other project listeners.
     */
    override val priority: Int = Int.MAX_VALUE

    override fun addedSync(added: XdProject) {
        val applicationState = applicationStateHolder.get()
        // Returning early here skips projects added during startup or in any state other than
        // RUNNING.
        if (applicationState != ApplicationState.RUNNING) return

        defaultDashboardService.createDefaultProjectDashboard(added)
    }
}
