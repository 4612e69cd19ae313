/*
 * When the application reaches the RUNNING state, a Spring component initializes
 * yCustomFieldsHolder.
 */
package jetbrains.youtrack.scripts.listeners

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.scripts.persistent.yCustomFieldsHolder
import org.springframework.stereotype.Component

@Component
class ScriptingApplicationStateListener : AppLifecycleListener{
    /**
     * This annotation, not the method name, binds the callback to that lifecycle state.
     */
    @OnApplicationState(ApplicationState.RUNNING)
    fun changed() {
        yCustomFieldsHolder.init()
    }
}
