/*
 * Base type record for plugged attributes whose values are entity references, keyed by a required
 * referred entity type name. That name serves as the value type name and, prefixed with
 * ASSOCIATION_NAME_PREFIX, as the link name under which attribute entities store their targets.
 * Subclasses call assertTypeAllowed before storing a value, so only entities of that type or one
 * of its subtypes are accepted.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.XdHierarchyNode
import kotlinx.dnq.xdRequiredStringProp

abstract class XdPluggedReferenceAttributeType<Type : Any, AttributeType : XdPluggedAttribute<Type>>(entity: Entity) :
    XdPluggedAttributeType<Type, AttributeType>(entity) {
    companion object : XdNaturalEntityType<XdPluggedReferenceAttributeType<*, XdPluggedAttribute<*>>>(
        "PluggedReferenceAttributeType", TransientStoreContainer
    ) {

        const val ASSOCIATION_NAME_PREFIX = "value-"
    }

    /**
     * For example, referredEntityType "Issue" gives the link name "value-Issue".
     */
    override val dbName
        get() = "$ASSOCIATION_NAME_PREFIX$referredEntityType"

    override val valueTypeName
        get() = referredEntityType

    override val isPrimitive
        get() = false

    var referredEntityType by xdRequiredStringProp()

    protected fun assertTypeAllowed(value: XdEntity?) {
        if (value == null) {
            return
        }
        // Walk up the value's type hierarchy looking for the declared type
        var node: XdHierarchyNode? = XdModel[value.entity.type]
        // Each pass compares one ancestor's type name, so a subtype of the declared type matches;
        // reaching the root without a match falls through to the exception.
        while (node != null) {
            if (referredEntityType == node.entityType.entityType) {
                return
            }
            node = node.parentNode
        }

        throw XdPluggedAttributeDeclaration.createException(
            "XdPluggedAttributeType.Suggested_value_type_{0}_does_not_match_the_declared_type_{1}",
            value.entity.type,
            referredEntityType
        )
    }
}
