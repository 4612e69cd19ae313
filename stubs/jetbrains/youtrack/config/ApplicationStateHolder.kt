// Stand-in for the host server's application state holder (jetbrains.youtrack.config.applicationStateHolder): keeps the
// state the application has reached and, when it moves on, calls the lifecycle listeners of the Spring context:
// start() on APP_LIFECYCLE_START, stop() on APP_LIFECYCLE_STOP, and every @OnApplicationState method of that state
// (the @FirstStartOnly ones only on the first start of a new database).
package jetbrains.youtrack.config

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.FirstStartOnly
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.aop.support.AopUtils

class ApplicationStateHolder {
    companion object : KLogging()

    @Volatile
    private var state: ApplicationState = ApplicationState.APP_LIFECYCLE_START

    fun get(): ApplicationState = state

    /** Moves the application to [newState] and calls the listeners of that state. */
    fun set(newState: ApplicationState, firstStart: Boolean = false) {
        logger.info { "Application state: $newState" }
        state = newState
        val listeners = ServiceLocator.applicationContext.getBeansOfType(AppLifecycleListener::class.java).values
        when (newState) {
            ApplicationState.APP_LIFECYCLE_START -> listeners.forEach { it.start() }
            ApplicationState.APP_LIFECYCLE_STOP -> listeners.forEach { it.stop() }
            else -> {}
        }
        listeners.forEach { listener ->
            AopUtils.getTargetClass(listener).methods
                .filter { it.getAnnotation(OnApplicationState::class.java)?.value == newState }
                .filter { firstStart || !it.isAnnotationPresent(FirstStartOnly::class.java) }
                .forEach { method ->
                    try {
                        method.invoke(listener)
                    } catch (e: java.lang.reflect.InvocationTargetException) {
                        logger.error(e.targetException) { "Listener ${method.declaringClass.name}.${method.name} failed in state $newState" }
                    }
                }
        }
    }
}

val applicationStateHolder = ApplicationStateHolder()
