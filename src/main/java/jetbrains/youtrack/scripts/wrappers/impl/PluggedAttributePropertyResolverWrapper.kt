/*
 * Adapts a per-type value resolver so that a plugged property is read and written on a separate
 * attribute entity, not on the owning entity itself. The declaration's attribute type finds that
 * attribute entity for the owning entity, and most members locate it and forward to the delegate.
 * Plugin configuration entities are a special case: their value comes from the nearest
 * configuration up the parent chain that holds a non-null one. For single-valued attributes,
 * old-value and change checks also consider an attribute unlinked from the plugged data container
 * in the current transaction.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.EntityWrapper
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.getRemovedLinks

class PluggedAttributePropertyResolverWrapper(val delegate: PropertyValueResolver,
                                              val declaration: XdPluggedAttributeDeclaration,
                                              override val propertyName: String) : PropertyValueResolver {

    override val isPrimitive: Boolean get() = delegate.isPrimitive
    override val type: Class<*> get() = delegate.type
    override val typeName: String get() = delegate.typeName

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean =
            delegate.isAccessible(entity, user, write)

    override fun resolveProperty(name: String) = delegate.resolveProperty(name)

    override fun unwrap(wrappedValue: Any?) = delegate.unwrap(wrappedValue)

    override fun wrap(unwrappedValue: Any?) = delegate.wrap(unwrappedValue)

    override fun wrapEntity(entity: Entity?): EntityWrapper? = delegate.wrapEntity(entity)

    /**
     * findAttribute yields a pair whose second element is the attribute; the required flag is
     * passed through unchanged.
     */
    private fun getAttribute(entity: Entity, required: Boolean): XdPluggedAttribute<*>? {
        return declaration.attributeType.findAttribute(declaration, entity, required)?.second
    }

    private fun getAttributeEntity(entity: Entity, required: Boolean): Entity? = getAttribute(entity, required)?.entity

    /**
     * Walks from the given configuration through its parents and returns the first non-null value,
     * so an empty child whose parent holds a value yields the parent's value. Levels whose scope
     * differs from a scoped declaration are skipped, and null means that no level had a value.
     */
    private fun getRelevantAppSettingValue(configuration: XdAbstractPluginConfiguration): Any? {
        var currentConfig: XdAbstractPluginConfiguration? = configuration
        while (currentConfig != null) {
            // try to get attribute relevant for the current configuration
            if (declaration.scope == null || (declaration.scope == currentConfig.attributeScope)) {
                val attributeEntity = getAttributeEntity(currentConfig.entity, required = false)
                val value = attributeEntity?.let { delegate.get(it) }
                if (value != null) {
                    return value
                }
            }
            // go to the upper level
            currentConfig = currentConfig.parentConfiguration
        }
        return null
    }

    override fun get(entity: Entity): Any? {
        val xdEntity = entity.toXd<XdEntity>()
        if (xdEntity is XdAbstractPluginConfiguration) {
            // if entity is any type of configuration then try to get value going from the lower level to the upper one
            // until value is NOT null.
            return getRelevantAppSettingValue(xdEntity)
        }
        // isMultiple doubles as the required flag here, so only multi-valued attributes are looked
        // up as required on read.
        return getAttributeEntity(entity, isMultiple)?.let { delegate.get(it) }
    }

    override fun has(entity: Entity): Boolean {
        val xdEntity = entity.toXd<XdEntity>()
        if (xdEntity is XdAbstractPluginConfiguration) {
            return getRelevantAppSettingValue(xdEntity) != null
        } else {
            return getAttributeEntity(entity, false)?.let { delegate.has(it) } ?: false
        }
    }

    override fun getAddedLinks(entity: TransientEntity): ScriptingSequence? {
        return getAttributeEntity(entity, false)?.let { delegate.getAddedLinks(it as TransientEntity) }
    }

    override fun getRemovedLinks(entity: TransientEntity): ScriptingSequence? {
        return getAttributeEntity(entity, false)?.let { delegate.getRemovedLinks(it as TransientEntity) }
    }

    override fun getOldValue(entity: TransientEntity): Any? {
        val existingOrNewAttribute = getAttribute(entity, required = false)
        if (!declaration.attributeType.multi) {
            // When a single-valued attribute was removed in this transaction and replaced by one
            // with a different value, the removed value is reported as the old one.
            removedAttribute(entity)?.value?.takeIf { it != existingOrNewAttribute?.value }?.apply {
                return this
            }
        }
        return existingOrNewAttribute?.let { delegate.getOldValue(it.entity as TransientEntity) }
    }

    override fun isChanged(entity: TransientEntity): Boolean {
        val existingOrNewAttribute = getAttribute(entity, required = false)
        if (!declaration.attributeType.multi) {
            val removedAttribute = removedAttribute(entity)
            // This branch decides when something was removed or nothing exists now: removed with
            // nothing now gives true, nothing removed and nothing now gives false, and both
            // present gives true only if their values differ.
            if (removedAttribute != null || existingOrNewAttribute == null) {
                return (existingOrNewAttribute == null) != (removedAttribute == null) ||
                        existingOrNewAttribute?.value != removedAttribute?.value
            }
        }
        return existingOrNewAttribute?.entity?.let {
            it as TransientEntity
            // A newly created attribute entity counts as changed even when the delegate sees no
            // change.
            it.isNew || delegate.isChanged(it)
        } ?: false
    }

    private fun removedAttribute(entity: TransientEntity): XdPluggedAttribute<*>? {
        // If there is no data container for this entity and plugin, nothing could have been
        // removed.
        return (XdPluggedDataContainer.find(entity, declaration.plugin) ?: return null)
            .getRemovedLinks(XdPluggedDataContainer::attributes)
            .filter { eq(it.declaration, declaration) }
            .firstOrNull()
    }

    override fun set(entity: Entity, value: Any?) {
        // For a single-valued attribute, null deletes the attribute entity instead of storing
        // null; multi-valued attributes pass null on to the delegate.
        if (value == null && !isMultiple) {
            getAttribute(entity, required = false)?.delete()
            return
        }
        getAttributeEntity(entity, true)?.let {
            delegate.set(it, value)
        }
    }

    override val isMultiple: Boolean get() = declaration.attributeType.multi
}
