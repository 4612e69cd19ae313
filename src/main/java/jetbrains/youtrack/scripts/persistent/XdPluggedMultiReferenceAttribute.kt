/*
 * Plugged attribute whose value is a set of linked entities: reading turns the entity's links into
 * a query, assignment is rejected, and merging copies links from another multi-reference
 * attribute.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.plus

class XdPluggedMultiReferenceAttribute(entity: Entity) : XdPluggedAttribute<XdQuery<*>>(entity), PluggedReferenceAttributeMixin {
    /**
     * Assignment always throws IllegalArgumentException, so the value can only be read.
     */
    override var value: XdQuery<*>
        get() {
            // The attribute type's database name serves as the link name, and its value type name
            // selects the model entity type that wraps the linked entities.
            val associationName = attributeType.dbName
            // An unregistered value type name throws IllegalStateException.
            val entityType = XdModel[attributeType.valueTypeName]?.entityType ?: throw IllegalStateException("$referredEntityType is not a valid entity type")
            return entity.getLinks(associationName).asQuery(entityType)
        }
        set(_) = throw IllegalArgumentException("Setting an attribute ${attributeType.dbName} is prohibited as it's of type multi-reference")

    /**
     * Adds a link, under this attribute's link name, for every entity in the combined query of
     * this value and the source's value.
     */
    override fun mergeFrom(from: XdPluggedAttribute<*>) {
        // Any source other than a multi-reference attribute throws IllegalArgumentException.
        if (from !is XdPluggedMultiReferenceAttribute) {
            throw IllegalArgumentException("Attribute to merge from has unexpected type ${from.declaration.attributeType.valueTypeName}")
        }
        (value + from.value).asSequence().forEach { entity.addLink(attributeType.dbName, it.entity) }
    }
    
    companion object : XdNaturalEntityType<XdPluggedMultiReferenceAttribute>("PluggedMultiReferenceAttribute", TransientStoreContainer)
}
