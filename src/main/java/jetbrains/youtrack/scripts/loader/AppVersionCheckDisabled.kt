/*
 * Per-thread switch, off by default; when it is on, the version check counts as disabled for the
 * calling thread only.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.api.application.ThreadLocalToggle

object AppVersionCheckDisabled : ThreadLocalToggle {
    private val disabled: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    override fun isOn(): Boolean {
        return disabled.get()
    }

    override fun on() {
        disabled.set(true)
    }

    override fun off() {
        disabled.set(false)
    }
}
