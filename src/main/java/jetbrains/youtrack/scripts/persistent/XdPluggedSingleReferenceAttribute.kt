/*
 * Keeps one entity as a plugged attribute's value, stored as a link named by the attribute type's
 * dbName; reading fails when that link is unset.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd

class XdPluggedSingleReferenceAttribute(entity: Entity) : XdPluggedAttribute<XdEntity>(entity),
    PluggedReferenceAttributeMixin {

    companion object : XdNaturalEntityType<XdPluggedSingleReferenceAttribute>("PluggedSingleReferenceAttribute", TransientStoreContainer)

    override var value: XdEntity
        get() {
            val associationName = attributeType.dbName
            // A missing link raises IllegalStateException naming the attribute and container ids,
            // rather than returning null.
            return entity.getLink(associationName)?.toXd<XdEntity>()
                ?: error("Value of attribute $associationName is null. Attribute id: ${entity.id}; container id: ${container.entity.id}")
        }
        set(value) {
            val associationName = attributeType.dbName
            // Climbs parentNode from the value's model node, so subtypes of referredEntityType
            // pass; any other type throws before setLink runs.
            require(generateSequence(XdModel[value.entity.type]) { it.parentNode }.any { it.entityType.entityType == referredEntityType }) {
                "Value of type ${value.entity.type} can not be assigned to custom attribute ${this.declaration.name}"
            }
            entity.setLink(associationName, value.entity)
        }
}
