/*
 * Resolves settings whose value type is XdEntity. On read, it takes the stored value and, when
 * that value is an entity, maps it through the mapper for the declaration's referred entity type.
 * On write, it takes an object carrying an "id", looks up that entity and stores the entity
 * itself; null clears the setting.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.keyword.findEntityById
import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedSingleReferenceAttributeType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.wrapper
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class SingleEntitySettingResolver(@Autowired private val entitySettingMappers: EntitySettingMappers) : SettingResolver {
  override fun getValueType(): Class<XdEntity>
    = XdEntity::class.java

  override fun getSettingValue(declaration: XdPluggedAttributeDeclaration, settingsAware: PluggedSettingsAware, scope: XdAttributeScope?): Any? {
    // A stored value that is not an entity yields null here, so SettingResolvers falls back to
    // reading the holder directly.
    return when (val value = super.getSettingValue(declaration, settingsAware, scope)) {
      is XdEntity -> {
        // The cast assumes that every XdEntity-typed declaration is a single reference type, and
        // otherwise throws ClassCastException.
        val entityType = (declaration.attributeType as XdPluggedSingleReferenceAttributeType).referredEntityType
        entitySettingMappers.map(entityType, value)
      }
      else -> return null
    }
  }

  override fun setSettingValue(declaration: XdPluggedAttributeDeclaration, settingsAware: PluggedSettingsAware, value: Any?) {
    if(value == null) {
      super.setSettingValue(declaration, settingsAware, null)
      return
    }

    // The value must be a map with a String "id"; a bare id string or a non-string id throws here.
    val xdId = (value as? Map<*, *>)?.get("id") as? String ?: throw IllegalArgumentException("Entity id is required for '${declaration.name}' setting")

    // An id that matches no entity throws as well, so nothing is stored.
    val entity = findEntityById(xdId)?.wrapper ?: throw IllegalArgumentException("Entity '$xdId' not found for '${declaration.name}' setting")

    super.setSettingValue(declaration, settingsAware, entity)
  }
}
