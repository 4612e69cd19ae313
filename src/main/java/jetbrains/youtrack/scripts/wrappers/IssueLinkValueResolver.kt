/*
 * Lets scripts read and change the issues linked to an issue through one end of a link type. Reads
 * return a mutable wrapped sequence of linked issues, excluding drafts and deleted ones. Change
 * tracking uses the transient entity's added and removed links for that end. A write either
 * applies an incremental change set or replaces all links, and keeps both ends in sync through
 * undirected many-to-many semantics.
 */
package jetbrains.youtrack.scripts.wrappers

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.charisma.persistent.permissions
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper.ChangedIterable

import kotlinx.dnq.query.asQuery

/**
 * Resolves the issues linked to an issue by one end of an issue link type: the outward end
 * (source to target) when [outward] is true, the inward end otherwise. Undirected links have one end only.
 * The links are stored in the issue under the name of their end.
 */
class IssueLinkValueResolver(iterableWrapperFactory: IterableWrapperFactory?,
                             project: XdProject?,
                             private val name: String,
                             private val prototype: XdIssueLinkPrototype,
                             private val outward: Boolean,
                             enumReferenceResolver: EnumReferenceResolver<*>?)
    : EntityValueResolver(iterableWrapperFactory, project, XdIssue.entityType, true, enumReferenceResolver), PropertyValueResolver {

    /**
     * Link name stored on this issue. For a directed prototype, outward uses sourceToTarget and
     * inward uses targetToSource. An undirected prototype always uses sourceToTarget.
     */
    private val sourceToTarget: String
        get() = if (outward || !prototype.directed) prototype.sourceToTarget else prototype.targetToSource

    /**
     * Name of the opposite end, stored on the linked issue. For undirected prototypes it equals
     * sourceToTarget, so both issues hold the same name.
     */
    private val targetToSource: String
        get() = if (!outward || !prototype.directed) prototype.sourceToTarget else prototype.targetToSource

    override val propertyName: String
        get() = name

    override fun get(entity: Entity): Any? {
        return iterableWrapperFactory.getMutableIterableWrapper(entity, this) { getTargets(entity) }
    }

    /**
     * Drafts and deleted issues are filtered out only here, so get and has skip them, while the
     * change-tracking methods read raw links.
     */
    private fun getTargets(entity: Entity): Iterable<Entity> {
        return permissions.excludeDraftsAndDeleted(AssociationSemantics.getToMany(entity, sourceToTarget).asQuery(XdIssue)).entityIterable
    }

    override fun has(entity: Entity): Boolean = getTargets(entity).any()

    override fun getAddedLinks(entity: TransientEntity): ScriptingSequence {
        return wrapImmutableIterable(entity.getAddedLinks(sourceToTarget))
    }

    override fun getRemovedLinks(entity: TransientEntity): ScriptingSequence {
        return wrapImmutableIterable(entity.getRemovedLinks(sourceToTarget))
    }

    /**
     * For example, current A and C, added C and removed B give B followed by A.
     */
    override fun getOldValue(entity: TransientEntity): Any? {
        val removed = entity.getRemovedLinks(sourceToTarget)
        val added = entity.getAddedLinks(sourceToTarget)
        val current = AssociationSemantics.getToMany(entity, sourceToTarget)
        // links that were there before the change: removed ones plus current ones not newly added
        return wrapImmutableIterable(QueryOperations.concat<Entity>(removed as Iterable<Entity>, QueryOperations.exclude(current, added as Iterable<Entity>)))
    }

    override fun isChanged(entity: TransientEntity): Boolean = entity.hasChanges(sourceToTarget)

    /**
     * Always grants access; reads still exclude drafts and deleted issues through getTargets.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = true

    override fun set(entity: Entity, value: Any?) {
        val changed = value as? ChangedIterable
        // A change set recorded for this same entity and property is applied incrementally, with
        // additions first and removals after.
        if (changed != null && changed.matchProperty(entity, propertyName)) {
            changed.added?.forEach { addLink(entity, asIssue(it)) }
            changed.removed?.forEach { removeLink(entity, asIssue(it)) }
            return
        }
        // Any other value replaces all links. Null clears them, an iterable sets each element and
        // a single value sets one link.
        val targets = when (val unwrapped = unwrap(value)) {
            null -> emptyList()
            is Iterable<*> -> unwrapped.map { asIssue(it) }
            else -> listOf(asIssue(unwrapped))
        }
        // Clearing happens only after every target has been converted, so an unsupported element
        // throws before any existing link is removed.
        UndirectedAssociationSemantics.clearManyToMany(entity, sourceToTarget, targetToSource)
        targets.forEach { addLink(entity, it) }
    }

    private fun addLink(source: Entity, target: Entity) {
        // Creates the link in both directions: sourceToTarget on the source and targetToSource on
        // the target.
        UndirectedAssociationSemantics.createManyToMany(source, sourceToTarget, targetToSource, target)
    }

    private fun removeLink(source: Entity, target: Entity) {
        UndirectedAssociationSemantics.removeManyToMany(source, sourceToTarget, targetToSource, target)
    }

    /**
     * A value that does not unwrap to an entity is rejected with a localized error naming the
     * value, the type and the property.
     */
    private fun asIssue(value: Any?): Entity {
        val entity = unwrap(value)
        if (entity is Entity) {
            return entity
        }
        throw UnsupportedOperationException(localizer.localizedMsg("ReferencePropertyValueResolver.Can_t_set_value_{0}_to_field_{1}_{2}", value, typeName, propertyName))
    }
}
