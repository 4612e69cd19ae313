/*
 * Persists attribute values that hold many referenced entities, stored as links on the attribute
 * entity under the type's association name. The companion looks up the type record by its referred
 * entity type. setValue checks every element of a collection against the declared type, deletes
 * any existing attribute, then obtains one through findOrCreateAttribute and adds one link per
 * element. A value that is not a collection, including null, only removes the existing attribute.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull

class XdPluggedMultiReferenceAttributeType(entity: Entity) :
    XdPluggedReferenceAttributeType<XdQuery<*>, XdPluggedMultiReferenceAttribute>(
        entity
    ) {
    companion object : XdNaturalEntityType<XdPluggedMultiReferenceAttributeType>(
        "PluggedMultiReferenceAttributeType", TransientStoreContainer
    ) {

        /**
         * Throws when no type record matches, because first() fails on an empty query;
         * findForTypeOrNull returns null in that case instead.
         */
        fun findForType(referredEntityType: String): XdPluggedMultiReferenceAttributeType {
            return filter { it.referredEntityType eq referredEntityType }.first()
        }

        fun findForTypeOrNull(referredEntityType: String): XdPluggedMultiReferenceAttributeType? {
            return filter { it.referredEntityType eq referredEntityType }.firstOrNull()
        }

    }

    override val attributeDnqType get() = XdPluggedMultiReferenceAttribute

    @Suppress("UNCHECKED_CAST")
    override fun setValue(declaration: XdPluggedAttributeDeclaration, entity: Entity, value: Any?) {
        if (value is Collection<*>) {
            // Every element is checked before the delete below, so an element of the wrong type
            // leaves the stored attribute untouched.
            value.forEach { assertTypeAllowed(it as XdEntity?) }
            findAttribute(declaration, entity)?.second?.delete()
            (findOrCreateAttribute(declaration, entity).second as XdPluggedMultiReferenceAttribute).apply {
                value.forEach { this.entity.addLink(attributeType.dbName, (it as XdEntity).entity) }
            }
        } else {
            findAttribute(declaration, entity)?.second?.delete()
        }
    }

    override val valueType
        get() = XdQuery::class.java as Class<XdQuery<*>>

    override val multi: Boolean = true
}
