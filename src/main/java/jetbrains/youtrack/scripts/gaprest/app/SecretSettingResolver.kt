/*
 * Handles secret-typed app settings: reads return a fixed mask instead of the stored value, and
 * writes wrap the incoming value in SecretAttributeValue before the default storing.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue

import org.springframework.stereotype.Component

@Component
class SecretSettingResolver : SettingResolver {
  override fun getValueType() = SecretAttributeValue::class.java

  override fun getSettingValue(
    declaration: XdPluggedAttributeDeclaration,
    settingsAware: PluggedSettingsAware,
    scope: XdAttributeScope?
  ): Any? = super.getSettingValue(declaration, settingsAware, scope)?.let { "<***>" }

  override fun setSettingValue(
    declaration: XdPluggedAttributeDeclaration,
    settingsAware: PluggedSettingsAware,
    value: Any?
  ) = super.setSettingValue(declaration, settingsAware, value?.let { SecretAttributeValue(it as String) })
}
