/*
 * Defines how an app's declared setting is read and written on a settings holder, with defaults
 * that pass the declaration's name straight through, and exposes the SettingResolvers bean from
 * the service locator.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface SettingResolver {
  fun getValueType(): Class<*>

  fun getSettingValue(
    declaration: XdPluggedAttributeDeclaration,
    settingsAware: PluggedSettingsAware,
    scope: XdAttributeScope?
  ): Any? = settingsAware.getSettingValue(declaration.name, scope)

  fun setSettingValue(declaration: XdPluggedAttributeDeclaration, settingsAware: PluggedSettingsAware, value: Any?) =
    settingsAware.setSettingValue(declaration.name, value)
}

/**
 * The bean is looked up by the class's simple name with its first letter lowercased.
 */
val settingResolvers: SettingResolvers get() =
  ServiceLocator.getBean(SettingResolvers::class.java.simpleName.replaceFirstChar { it.lowercase() }) as SettingResolvers
