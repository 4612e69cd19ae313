/*
 * Declares reading and writing of named setting values, where a read may pass an optional scope.
 */
package jetbrains.youtrack.scripts.attributes.service

import jetbrains.youtrack.scripts.persistent.XdAttributeScope

interface PluggedSettingsAware {
      fun getSettingValue(name: String, scope: XdAttributeScope? = null): Any?

    fun setSettingValue(name: String, value: Any?)
}
