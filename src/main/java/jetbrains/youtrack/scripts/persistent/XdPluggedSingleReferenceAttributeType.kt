/*
 * Defines the stored attribute type for plugged attributes that hold a single entity reference,
 * kept in the transient store. The companion finds a type record by its referred entity type name.
 * setValue checks the value against the allowed types, then hands it to the base class to store.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull

class XdPluggedSingleReferenceAttributeType : XdPluggedReferenceAttributeType<XdEntity, XdPluggedSingleReferenceAttribute> {
    companion object : XdNaturalEntityType<XdPluggedSingleReferenceAttributeType>("PluggedSingleReferenceAttributeType", TransientStoreContainer) {
        /**
         * Uses first(), so there is no null fallback when no record matches; findForTypeOrNull
         * returns null instead.
         */
        fun findForType(referredEntityType: String): XdPluggedSingleReferenceAttributeType = XdPluggedSingleReferenceAttributeType.filter { it.referredEntityType eq referredEntityType }.first()

        fun findForTypeOrNull(referredEntityType: String): XdPluggedSingleReferenceAttributeType? = XdPluggedSingleReferenceAttributeType.filter { it.referredEntityType eq referredEntityType }.firstOrNull()
    }

    override val attributeDnqType: XdPluggedSingleReferenceAttribute.Companion
        get() = XdPluggedSingleReferenceAttribute

    override fun setValue(declaration: XdPluggedAttributeDeclaration, entity: Entity, value: Any?) {
        // A non-null value that is not an XdEntity fails this cast before any type check runs,
        // while null passes through to the check.
        assertTypeAllowed(value as XdEntity?)

        super.setValue(declaration, entity, value)
    }

    override val valueType: Class<XdEntity> = XdEntity::class.java

    constructor(entity: Entity) : super(entity)
}
