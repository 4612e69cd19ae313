/*
 * Routes reading and writing of plugged settings to the resolver registered for the setting's
 * value type, and otherwise reads or writes directly on the settings holder by the declaration's
 * name.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class SettingResolvers(@Autowired private val resolvers: List<SettingResolver>) {
  /**
   * Keys are exact Class objects, so a value type that is a subclass of a resolver's type finds no
   * resolver; when two resolvers report the same type, the later one in the list wins.
   */
  private val resolversMap: Map<Class<*>, SettingResolver> = resolvers.associateBy { it.getValueType() }

  fun getSettingValue(declaration: XdPluggedAttributeDeclaration, settingsAware: PluggedSettingsAware, scope: XdAttributeScope? = null): Any? {
      // A resolver that returns null also falls through to the holder's own value.
      return resolversMap[declaration.attributeType.valueType]?.getSettingValue(declaration, settingsAware, scope)
        ?: settingsAware.getSettingValue(declaration.name, scope)
  }

  fun setSettingValue(declaration: XdPluggedAttributeDeclaration, settingsAware: PluggedSettingsAware, value: Any?) {
    // The resolver's setter returns Unit, which is non-null, so the direct write runs only when no
    // resolver matches.
    resolversMap[declaration.attributeType.valueType]?.setSettingValue(declaration, settingsAware, value)
      ?: settingsAware.setSettingValue(declaration.name, value)
  }
}
