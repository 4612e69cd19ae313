/*
 * Picks the mapper registered for an entity type, or falls back to a generic map of type, id and
 * label.
 */
package jetbrains.youtrack.scripts.gaprest.app

import kotlinx.dnq.XdEntity

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class EntitySettingMappers(
        @Autowired private val entitySettingMappers: List<EntitySettingMapper>
) {
    /**
     * If two mappers report the same entityType, the later one in the list wins.
     */
    private val map: Map<String, EntitySettingMapper> =
            entitySettingMappers.associateBy { it.entityType }

    fun map(type: String, entity: XdEntity): Map<String, Any?> {
        val mapper = map[type]
        if (mapper != null) {
            return mapper.map(entity)
        }
        // The label uses name first, then key, and otherwise the entity id.
        val name = entity.entity.getProperty("name") ?: entity.entity.getProperty("key") ?: entity.xdId
        return mapOf(
                "\$type" to entity.entity.type,
                EntitySettingMapper.ID to entity.xdId,
                "label" to name
        )
    }
}
