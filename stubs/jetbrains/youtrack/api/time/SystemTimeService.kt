// Stand-in for the host server's clock (jetbrains.youtrack.api.time.SystemTimeService, a bean injected by type): the
// current time in milliseconds.
package jetbrains.youtrack.api.time

open class SystemTimeService {
    open fun getNow(): Long = System.currentTimeMillis()
}
