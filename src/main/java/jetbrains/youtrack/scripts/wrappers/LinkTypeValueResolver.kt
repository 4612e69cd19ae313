/*
 * Resolves a property name against one issue link prototype and returns a link resolver when the
 * name matches one of that prototype's link names. The resolver holds no value of its own: its
 * reads give null or false, its writes do nothing and it reports nothing as accessible. Link data
 * is reached only through the IssueLinkValueResolver that resolveProperty returns.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

class LinkTypeValueResolver(iterableWrapperFactory: IterableWrapperFactory?,
                            project: XdProject?,
                            private val prototype: XdIssueLinkPrototype,
                            enumReferenceResolver: EnumReferenceResolver<*>?)
    : EntityValueResolver(iterableWrapperFactory, project, "IssueLinkPrototype", true, enumReferenceResolver), PropertyValueResolver {

    override fun resolveProperty(name: String) = resolveWithPrototype(name)

    /**
     * Names are compared ignoring case. The target-to-source name and its presentation count only
     * when the prototype is directed, so an undirected prototype matches on its source-to-target
     * names alone.
     */
    private fun resolveWithPrototype(name: String) = if (prototype.sourceToTarget.equals(name, ignoreCase = true) ||
            prototype.sourceToTargetPresentation.equals(name, ignoreCase = true) ||
            (prototype.directed &&
                    (prototype.targetToSource.equals(name, ignoreCase = true) ||
                            prototype.targetToSourcePresentation.equals(name, true))))
        /**
         * The name is passed on as the caller wrote it, not as the prototype spells it.
         */
        IssueLinkValueResolver(iterableWrapperFactory, project, name, prototype, true, enumReferenceResolver)
    else null

    override val propertyName get() = prototype.name

    override fun get(entity: Entity): Nothing? = null

    override fun has(entity: Entity) = false

    override fun set(entity: Entity, value: Any?) {}

    override fun getAddedLinks(entity: TransientEntity): ScriptingSequence? = null

    override fun getRemovedLinks(entity: TransientEntity): ScriptingSequence? = null

    override fun getOldValue(entity: TransientEntity): Nothing? = null

    override fun isChanged(entity: TransientEntity) = false

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = false
}
