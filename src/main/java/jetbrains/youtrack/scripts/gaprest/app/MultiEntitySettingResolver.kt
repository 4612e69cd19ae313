/*
 * Converts a plugged multi-reference setting between its stored entity query and the list form
 * sent over REST. On read, getSettingValue loads the query through the inherited SettingResolver
 * logic and passes each entity to EntitySettingMappers with the declaration's referred entity
 * type. On write, setSettingValue takes a list of maps, each with an "id". It looks each id up as
 * an entity and hands the wrappers to the inherited setter. A null value is passed on unchanged.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.keyword.findEntityById
import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedMultiReferenceAttributeType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.wrapper
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class MultiEntitySettingResolver(@Autowired private val entitySettingMappers: EntitySettingMappers) : SettingResolver {

    /**
     * Returns the raw XdQuery class as the declared value type; the unchecked cast only adds the
     * wildcard, which a class literal cannot carry.
     */
    override fun getValueType(): Class<XdQuery<*>> {
        @Suppress("UNCHECKED_CAST")
        return XdQuery::class.java as Class<XdQuery<*>>
    }

    override fun getSettingValue(declaration: XdPluggedAttributeDeclaration, settingsAware: PluggedSettingsAware,
                                 scope: XdAttributeScope?): Any? {
        // A missing or non-query stored value yields null rather than an empty list.
        val query = super.getSettingValue(declaration, settingsAware, scope) as? XdQuery<*> ?: return null
        // Assumes the declaration is multi-reference; any other attribute type fails with
        // ClassCastException.
        val entityType = (declaration.attributeType as XdPluggedMultiReferenceAttributeType).referredEntityType

        return query.toList().map { entitySettingMappers.map(entityType, it) }
    }

    override fun setSettingValue(declaration: XdPluggedAttributeDeclaration, settingsAware: PluggedSettingsAware, value: Any?) {
        // Null is forwarded to the inherited setter instead of being treated as an empty list.
        if (value == null) {
            return super.setSettingValue(declaration, settingsAware, null)
        }
        // An input of [{"id": "x"}, {"id": "y"}] yields ["x", "y"]. An item that is not a map
        // throws ClassCastException, and a non-list value throws IllegalArgumentException.
        val ids = (value as? List<*>)?.map {
            (it as Map<*, *>)["id"] as? String ?: throw IllegalArgumentException("Entity id is required for any item of '${declaration.name}' setting")
        } ?: throw IllegalArgumentException("Cannot get list of entities for '${declaration.name}' setting")
        // All ids are resolved before anything is stored, so one unknown id aborts the write and
        // its index appears in the message.
        val entities = ids.mapIndexed { index, id ->
            findEntityById(id)?.wrapper ?: throw IllegalArgumentException("Entity '$id' not found for '${declaration.name}[$index]' setting")
        }
        return super.setSettingValue(declaration, settingsAware, entities)
    }

}
