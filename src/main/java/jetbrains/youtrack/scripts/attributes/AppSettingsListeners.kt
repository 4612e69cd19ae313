/*
 * Reacts to creation, update and removal of plugged attribute declarations that are app settings,
 * asking the app settings service to recheck a plugin's required-setting state. Declarations that
 * are not app settings are ignored in each callback.
 */
package jetbrains.youtrack.scripts.attributes

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.scripts.attributes.service.appSettingsService
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import org.springframework.stereotype.Component

@Component
class AppSettingsListeners : SelfRegisteredXdListener<XdPluggedAttributeDeclaration>() {
  override fun addedSync(added: XdPluggedAttributeDeclaration) {
    if (!added.isAppSetting) return
    if (added.required)
      appSettingsService.checkIfSettingRequirementBroken(added)
  }

  override fun updatedSync(old: XdPluggedAttributeDeclaration, current: XdPluggedAttributeDeclaration) {
    if (!old.isAppSetting) return
    // A setting that becomes required may still have no value, so it is checked as broken; a
    // setting that stops being required may clear a broken state, so its plugin is rechecked.
    if (!old.required && current.required) {
      appSettingsService.checkIfSettingRequirementBroken(current)
    }
    if (old.required && !current.required) {
      appSettingsService.checkIfSettingRequirementFixed(current.plugin)
    }
  }

  override fun removedSync(removed: XdPluggedAttributeDeclaration) {
    if (!removed.isAppSetting) return
    // Only removing a required setting can fix the requirement, so optional ones need no recheck.
    if (removed.required) {
      val plugin = removed.plugin
      appSettingsService.checkIfSettingRequirementFixed(plugin)
    }
  }
}
