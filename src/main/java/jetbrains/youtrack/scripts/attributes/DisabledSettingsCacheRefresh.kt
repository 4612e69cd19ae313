package jetbrains.youtrack.scripts.attributes

import jetbrains.youtrack.api.application.ThreadLocalToggle

/**
 * A per-thread flag, off by default, that lets a writer suppress settings cache refreshes on the
 * current thread only.
 */
object DisabledSettingsCacheRefresh : ThreadLocalToggle {
  private val on = ThreadLocal.withInitial { false };
  override fun isOn() = on.get()
  override fun on() = on.set(true)
  override fun off() = on.set(false)
}
