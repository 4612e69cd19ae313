// Stand-in for the host server's application lifecycle API (jetbrains.youtrack.api.application): listeners of the
// application states; the host calls start() when the application starts, stop() when it stops, and each method
// annotated with @OnApplicationState when the application reaches that state (@FirstStartOnly: only on the first
// start of a new database).
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start() {}

    fun stop() {}
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnApplicationState(val value: ApplicationState)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class FirstStartOnly
