/*
 * Exposes pluggedAttributeDeclarations to scripts as an immutable collection with no change
 * tracking. For a plugin configuration entity it lists that configuration's declarations. For any
 * other entity it queries declarations by the current scripting context's related package and the
 * entity's type. Nested property lookups go to the resolver registered for the declaration type in
 * the given project.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd

class PluggedAttributeDeclarationsValueResolver(
        iterableWrapperFactory: IterableWrapperFactory,
        val project: XdProject?) : ValueResolverImpl(iterableWrapperFactory), PropertyValueResolver {

    override val type: Class<Iterable<*>> get() = Iterable::class.java

    override val typeName get() = XdPluggedAttributeDeclaration.entityType

    override val isPrimitive get() = false

    override val isMultiple get() = true

    override val propertyName get() = PROPERTY_NAME

    override fun get(entity: Entity): Any {
        val xdEntity = entity.toXd<XdEntity>()
        val iterable =
            if (xdEntity is XdAbstractPluginConfiguration) XdPluggedAttributeDeclaration.findAllForConfiguration(xdEntity).asIterable()
            else XdPluggedAttributeDeclaration.allAttributeDeclarationsQuery(scriptingContext.relatedPackage, entity.type).asIterable()
        return ImmutableIterableWrapper.wrapImmutable(this, iterable)
    }

    override fun has(entity: Entity) = true

    /**
     * Change tracking is switched off: added links, removed links and the old value are null, and
     * isChanged is false, whatever the transaction did.
     */
    override fun getAddedLinks(entity: TransientEntity): Nothing? = null

    override fun getRemovedLinks(entity: TransientEntity): Nothing? = null

    override fun getOldValue(entity: TransientEntity): Nothing? = null

    override fun isChanged(entity: TransientEntity) = false

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = true

    /**
     * The collection cannot be assigned; writes always throw, even though isAccessible also
     * reports write access.
     */
    override fun set(entity: Entity, value: Any?) {
        throw UnsupportedOperationException()
    }

    override fun resolveProperty(name: String): PropertyValueResolver? {
        return valueResolveUtil.getPropertyValueResolver(iterableWrapperFactory, project, typeName, name)
    }

    companion object {
        val scriptingContext: AbstractScriptingContext get() = scriptingContextHolder.get()

        const val PROPERTY_NAME = "pluggedAttributeDeclarations"
    }
}
