/*
 * Base of the plugged attribute types. Each type is a singleton entity that knows the value class
 * and the attribute entity class for one kind of value. convertValue checks an incoming value
 * against the value class. getValue and setValue go through findAttribute and
 * findOrCreateAttribute, which locate the app's data container on the extended entity and then the
 * declaration's attribute inside it. Reads never create entities. A non-null write creates any
 * missing container or attribute.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * Type of a plugged attribute (an app setting or an entity extension property).
 * Values are kept in attribute entities of [attributeDnqType], one per declaration, inside the data container
 * that the app has on the extended entity.
 */
abstract class XdPluggedAttributeType<Type : Any, out AttributeType : XdPluggedAttribute<*>>(entity: Entity) : XdEntity(entity) {
    /**
     * Shortcuts to the five concrete singletons; each getter calls the singleton's get() on every
     * read instead of caching it.
     */
    companion object : XdNaturalEntityType<XdPluggedAttributeType<*, XdPluggedAttribute<*>>>("PluggedAttributeType", TransientStoreContainer) {
        val STRING: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
            get() = XdPluggedAttributeStringType.get()

        val BOOLEAN: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
            get() = XdPluggedAttributeBooleanType.get()

        val LONG: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
            get() = XdPluggedAttributeLongType.get()

        val DOUBLE: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
            get() = XdPluggedAttributeDoubleType.get()

        val SECRET: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
            get() = XdPluggedAttributeSecretType.get()
    }

    /**
     * Entity type from which findOrCreateAttribute creates new attribute entities.
     */
    abstract val attributeDnqType: XdEntityType<AttributeType>

    /**
     * Class that convertValue checks values against and casts them to.
     */
    abstract val valueType: Class<Type>

    abstract val valueTypeName: String

    open val dbName: String
        get() = "value"

    open val isPrimitive: Boolean
        get() = true

    open val multi: Boolean = false

    /**
     * Performs no conversion. Null stays null, and an instance of valueType is returned cast.
     * Anything else throws a localized error naming the value, the attribute, the expected type
     * name and the actual class. For example, a Long 5 assigned to the string type fails with
     * expected string and actual Long.
     */
    open fun convertValue(value: Any?, declaration: XdPluggedAttributeDeclaration): Type? =
            when {
                value == null -> null
                valueType.isInstance(value) -> valueType.cast(value)
                else -> throw XdPluggedAttributeDeclaration.createException("XdPluggedAttributeType.Error_assigning_value_{0}_to_attribute_{1}_Expected_type_is_{2}_actual_type_is_{3}",
                        value.toString(), declaration.name, valueTypeName, value.javaClass.simpleName)
            }

    /**
     * A missing container or attribute yields null without creating either.
     */
    open fun getValue(declaration: XdPluggedAttributeDeclaration, entity: Entity): Any? =
            findAttribute(declaration, entity)?.second?.value

    @Suppress("UNCHECKED_CAST")
    open fun setValue(declaration: XdPluggedAttributeDeclaration, entity: Entity, value: Any?) {
        // Null removes the attribute entity instead of storing null, and does nothing when there
        // is no attribute.
        if (value == null) {
            findAttribute(declaration, entity)?.second?.delete()
        } else {
            (findOrCreateAttribute(declaration, entity).second as XdPluggedAttribute<Any>).value = value
        }
    }

    /**
     * Finds the container of the declaring app on [entity] and the attribute of [declaration] in it.
     * When [required], both are created if missing.
     */
    @Suppress("UNCHECKED_CAST")
    fun findAttribute(declaration: XdPluggedAttributeDeclaration, entity: Entity, required: Boolean = false): Pair<XdPluggedDataContainer, AttributeType>? {
        // With required set, the call delegates to findOrCreateAttribute, so the result is never
        // null.
        if (required) {
            return findOrCreateAttribute(declaration, entity)
        }
        val container = XdPluggedDataContainer.find(entity, declaration.plugin) ?: return null
        // The attribute is matched by its declaration; if several match, the first one found is
        // used.
        val attribute = container.attributes.query(XdPluggedAttribute<*>::declaration eq declaration).firstOrNull() ?: return null
        return container to attribute as AttributeType
    }

    @Suppress("UNCHECKED_CAST")
    fun findOrCreateAttribute(declaration: XdPluggedAttributeDeclaration, entity: Entity): Pair<XdPluggedDataContainer, AttributeType> {
        // The container is created if the entity has none for the declaring plugin.
        val container = XdPluggedDataContainer.findOrNew(entity, declaration.plugin)
        // An existing attribute of the declaration is reused, so repeated writes update one entity
        // instead of adding new ones.
        val attribute = container.attributes.query(XdPluggedAttribute<*>::declaration eq declaration).firstOrNull() as AttributeType?
                ?: attributeDnqType.new {
                    this.declaration = declaration
                    this.container = container
                }
        return container to attribute
    }
}
