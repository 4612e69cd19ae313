/*
 * Per-thread switch that starts off in every thread; on and off change only the calling thread's
 * value.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.api.application.ThreadLocalToggle

object AppManifestPresenceCheckEnabled : ThreadLocalToggle {
    /**
     * withInitial makes a thread that never called on read false.
     */
    private val enabled: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    override fun isOn(): Boolean {
        return enabled.get()
    }

    override fun on() {
        enabled.set(true)
    }

    override fun off() {
        enabled.set(false)
    }
}
