/*
 * Base for typed attribute values that live inside a plugged data container and are tied to one
 * declaration. Each attribute is a child of its container through the attributes link. It also
 * links to exactly one declaration, and deleting that declaration cascades to its attributes.
 * Deleting an attribute can also remove its container once nothing is left in it.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlin.reflect.KProperty1

abstract class XdPluggedAttribute<Type : Any>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluggedAttribute<*>>("PluggedAttribute", TransientStoreContainer) {

        /**
         * Indexes the declaration–container pair together, since attributes are looked up per
         * declaration within a container.
         */
        override val compositeIndices: List<List<KProperty1<XdPluggedAttribute<*>, *>>> = listOf(
            listOf(
                XdPluggedAttribute<*>::declaration,
                XdPluggedAttribute<*>::container
            )
        )

        /**
         * Matches by declaration alone, so the result spans every container.
         */
        fun findAll(declaration: XdPluggedAttributeDeclaration): XdQuery<XdPluggedAttribute<*>> {
            return XdPluggedAttribute.query(XdPluggedAttribute<*>::declaration eq declaration)
        }
    }

    var container: XdPluggedDataContainer by xdParent(XdPluggedDataContainer::attributes)
    var declaration by xdLink1(XdPluggedAttributeDeclaration, onTargetDelete = OnDeletePolicy.CASCADE)
    abstract var value: Type

    /**
     * The default ignores from and only traces the duplicate; subclasses override it to actually
     * combine values.
     */
    open fun mergeFrom(from: XdPluggedAttribute<*>) {
        XdPluggedDataContainer.logger.trace { "Attribute ${declaration.name} already exists" }
    }

    override fun delete() {
        // The parent is captured first so it is still at hand after this entity is deleted.
        val container = this.container
        super.delete()
        // The container is removed only when it holds neither attributes nor external references,
        // so deleting its last attribute cleans up an otherwise empty container.
        if (container.attributes.isEmpty && container.externalReferences.isEmpty) {
            container.delete()
        }
    }
}
