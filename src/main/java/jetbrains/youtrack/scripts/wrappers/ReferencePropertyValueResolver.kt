/*
 * Exposes one association (reference) property of a persistent entity to scripts, covering reads,
 * change tracking and writes. Reads go through getTarget or getTargets, which hide draft issues
 * when the opposite type is an issue. The result is then wrapped either as a single entity or as a
 * mutable iterable wrapper that loads the targets lazily. Change queries read the transient
 * entity's added and removed links under the property's link name. Writes first check the field's
 * read-only flag, then unwrap the script value and pick an accessor subclass by association end
 * type and opposite cardinality, which applies the value either as an incremental diff or as a
 * full replacement.
 */
package jetbrains.youtrack.scripts.wrappers

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.permissions
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.AssociationEndType
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.operationMode
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper.ChangedIterable
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.util.getDBName

open class ReferencePropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?,
                                          project: XdProject?,
                                          private val sourceEnd: AssociationEndMetaData,
                                          enumReferenceResolver: EnumReferenceResolver<*>?) :
        EntityValueResolver(iterableWrapperFactory, project, sourceEnd, enumReferenceResolver), PropertyValueResolver {

    /**
     * Link name on the source side, read from sourceEnd on every access; every association
     * semantics call and every added/removed link lookup in this class uses it.
     */
    private val sourceToTarget: String
        get() = sourceEnd.name

    /**
     * Opposite end of the same association. Its cardinality chooses between the from-one and
     * from-many accessors, and its name is the back-link name that undirected and aggregation
     * calls need.
     */
    private val targetEnd: AssociationEndMetaData
        get() = sourceEnd.associationMetaData.getOppositeEnd(sourceEnd)

    private val targetToSource: String
        get() = targetEnd.name

    override val propertyName: String get() {
        return sourceEnd.name
    }

    /**
     * A multiple end returns a wrapper holding a lambda, so getTargets runs when the wrapper asks
     * for the targets rather than here; a single end wraps the one target, which may be null.
     */
    override fun get(entity: Entity): Any? {
        return if (sourceEnd.cardinality.isMultiple) {
            iterableWrapperFactory.getMutableIterableWrapper(entity, this) { getTargets(entity) }
        } else wrapEntity(getTarget(entity))
    }

    /**
     * A to-one link to an issue whose isDraft flag is true is reported as null. A false or null
     * flag keeps the target, because the comparison is with true. Targets of other types are
     * returned unchanged.
     */
    private fun getTarget(entity: Entity): Entity? {
        val target = AssociationSemantics.getToOne(entity, sourceToTarget)
        if (target != null && sourceEnd.oppositeEntityMetaData.type == XdIssue.entityType) {
            if (PrimitiveAssociationSemantics.get(target, XdIssue::isDraft.getDBName(),
                            Boolean::class.java, null) == true) {
                return null
            }
        }
        return target
    }

    /**
     * For issue targets the raw to-many result is turned into an issue query and passed through
     * permissions.excludeDraftsAndDeleted before being returned as an entity iterable; other
     * target types are returned as read.
     */
    private fun getTargets(entity: Entity): Iterable<Entity> {
        val targets = AssociationSemantics.getToMany(entity, sourceToTarget)
        return if (sourceEnd.oppositeEntityMetaData.type == XdIssue.entityType) {
            permissions.excludeDraftsAndDeleted(targets.asQuery(XdIssue)).entityIterable
        } else targets
    }

    /**
     * Uses the same filtered readers as get. For example, a multiple link whose only target is a
     * draft issue reports false.
     */
    override fun has(entity: Entity): Boolean {
        return if (sourceEnd.cardinality.isMultiple) getTargets(entity).isNotEmpty() else getTarget(entity) != null
    }

    /**
     * Links added to this property in the current transient change, wrapped as a read-only
     * scripting sequence.
     */
    override fun getAddedLinks(entity: TransientEntity): ScriptingSequence {
        return wrapImmutableIterable(entity.getAddedLinks(sourceToTarget) as Iterable<Entity?>?)
    }

    override fun getRemovedLinks(entity: TransientEntity): ScriptingSequence {
        return wrapImmutableIterable(entity.getRemovedLinks(sourceToTarget) as Iterable<Entity?>?)
    }

    /**
     * Rebuilds the value from before the change. For a multiple end the old value is removed plus
     * (current minus added). Example: current {B, C}, added {C}, removed {A} gives old {A, B}. For
     * a single end the first removed link is used, so when nothing was removed the result wraps
     * null.
     */
    override fun getOldValue(entity: TransientEntity): Any? {
        if (sourceEnd.cardinality.isMultiple) {
            val removed = entity.getRemovedLinks(sourceToTarget)
            val added = entity.getAddedLinks(sourceToTarget)
            val current = AssociationSemantics.getToMany(entity, sourceToTarget)
            return wrapImmutableIterable(QueryOperations.concat<Entity>(removed as Iterable<Entity>, QueryOperations.exclude(current, added as Iterable<Entity>)))
        }
        val old = (entity.getRemovedLinks(sourceToTarget) as Iterable<Entity>).firstOrNull()
        return wrapEntity(old)
    }

    /**
     * Delegates to the transient entity's change tracking for this link name.
     */
    override fun isChanged(entity: TransientEntity): Boolean {
        return entity.hasChanges(sourceToTarget)
    }

    /**
     * Returns true for every entity, user and write flag; this resolver applies no per-entity
     * access check.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        return true
    }

    /**
     * The read-only check runs before unwrapping, so a read-only field throws without touching any
     * link. The cardinality of sourceEnd then selects setMulti or setSingle on the chosen
     * accessor.
     */
    override fun set(source: Entity, value: Any?) {
        // This local holds the source entity's type for the read-only lookup, while the error
        // message uses the inherited typeName through this.
        val typeName = source.type
        if (isFieldReadOnly(typeName)) {
            throw UnsupportedOperationException(localizer.localizedMsg("ReferencePropertyValueResolver.Field_{0}_of_type_{1}_is_readonly",
                    propertyName, this.typeName))
        }

        val objVal = unwrap(value)

        val accessor = getAssociationSemanticsAccessor(source)

        if (sourceEnd.cardinality.isMultiple) {
            accessor.setMulti(objVal)
        } else {
            accessor.setSingle(objVal)
        }
    }

    /**
     * Looks up the field in the current control domain. If either the class or the field is
     * missing, it returns true, so unknown fields are treated as read-only. Subclasses may
     * override this.
     */
    protected open fun isFieldReadOnly(typeName: String): Boolean {
        val yClazz = customFieldsAccessControl.getYClazz(typeName, operationMode.currentControlDomain)
        if (yClazz != null) {
            val field = yClazz.findField(propertyName)
            if (field != null) {
                return field.isReadOnly
            }
        }
        return true
    }

    /**
     * Directed ends ignore the opposite side. Undirected and child ends split on the opposite
     * cardinality, and parent ends have one accessor. Any other end type throws.
     */
    private fun getAssociationSemanticsAccessor(source: Entity): AssociationSemanticsAccessor {
        return when(sourceEnd.associationEndType) {
            AssociationEndType.DirectedAssociationEnd -> DirectedAssociationSemanticsAccessor(source, sourceToTarget, typeName)
            AssociationEndType.UndirectedAssociationEnd -> {
                if (targetEnd.cardinality.isMultiple) {
                    UnirectedFromManyAssociationSemanticsAccessor(source, sourceToTarget, targetToSource, typeName)
                } else {
                    UnirectedFromOneAssociationSemanticsAccessor(source, sourceToTarget, targetToSource, typeName)
                }
            }
            AssociationEndType.ParentEnd -> ParentAssociationSemanticsAccessor(source, sourceToTarget, targetToSource, typeName)
            AssociationEndType.ChildEnd -> {
                if (targetEnd.cardinality.isMultiple) {
                    ChildFromManyAssociationSemanticsAccessor(source, sourceToTarget, targetToSource, typeName)
                } else {
                    ChildFromOneAssociationSemanticsAccessor(source, sourceToTarget, targetToSource, typeName)
                }
            }
            else -> throw UnsupportedOperationException()
        }
    }

    /**
     * Holds the source entity, link name and target type. setMulti and setSingle convert script
     * values into entities and call the four abstract primitives, which each subclass maps onto
     * the semantics calls for its association kind.
     */
    private abstract class AssociationSemanticsAccessor(protected var source: Entity,
                                                        protected var sourceToTarget: String,
                                                        protected var targetType: String) {
        /**
         * A ChangedIterable for this exact source and property is applied as a diff: only its
         * added and removed entries change, and other links stay. Any other value replaces the
         * links: clear first, then add each element, so null leaves the link empty.
         */
        fun setMulti(`val`: Any?) {
            var ci = asChangedIterable(`val`)
            if (ci != null) {
                if (ci.added != null) {
                    for (e in ci.added!!) {
                        add(asEntity(e))
                    }
                }
                // Removals run after additions, so an entity listed in both ends up unlinked.
                if (ci.removed != null) {
                    for (e in ci.removed!!) {
                        remove(asEntity(e))
                    }
                }
            } else {
                clear()
                for (e in asIterable(`val`)) {
                    add(asEntity(e))
                }
            }
        }

        fun setSingle(`val`: Any?) {
            set(asEntity(`val`))
        }

        abstract fun set(`val`: Entity?)
        abstract fun add(`val`: Entity?)
        abstract fun remove(`val`: Entity?)
        abstract fun clear()

        /**
         * Null passes through unchanged. Any non-Entity value throws with the localized can't-set
         * message.
         */
        private fun asEntity(obj: Any?): Entity? {
            if (obj == null) {
                return null
            }
            if (obj is Entity) {
                return obj
            }
            throw UnsupportedOperationException(getExceptionText(obj))
        }

        /**
         * A ChangedIterable from a different entity or property is not used as a diff and takes
         * the replace path in setMulti instead.
         */
        private fun asChangedIterable(`val`: Any?): ChangedIterable? {
            return if (`val` is ChangedIterable && (`val`).matchProperty(source, sourceToTarget)) {
                `val`
            } else null
        }

        /**
         * Null becomes an empty list. The unchecked cast leaves element types to be checked one by
         * one by asEntity.
         */
        private fun asIterable(obj: Any?): Iterable<Any> {
            @Suppress("UNCHECKED_CAST")
            return when (obj) {
                null -> emptyList()
                is Iterable<*> -> obj as Iterable<Any>
                else -> throw UnsupportedOperationException(getExceptionText(obj))
            }

        }

        /**
         * Localized message naming the rejected value, the target type and the link name.
         */
        private fun getExceptionText(obj: Any?): String {
            return localizer.localizedMsg("ReferencePropertyValueResolver.Can_t_set_value_{0}_to_field_{1}_{2}", obj, targetType, sourceToTarget)
        }
    }

    /**
     * Calls only directed semantics on the source, so no back-link name is kept.
     */
    private class DirectedAssociationSemanticsAccessor(source: Entity, sourceToTarget: String, targetType: String) : AssociationSemanticsAccessor(source, sourceToTarget, targetType) {
        override fun set(`val`: Entity?) {
            DirectedAssociationSemantics.setToOne(source, sourceToTarget, `val`)
        }

        override fun add(`val`: Entity?) {
            DirectedAssociationSemantics.createToMany(source, sourceToTarget, `val`)
        }

        override fun remove(`val`: Entity?) {
            DirectedAssociationSemantics.removeToMany(source, sourceToTarget, `val`)
        }

        override fun clear() {
            DirectedAssociationSemantics.clearToMany(source, sourceToTarget)
        }
    }

    /**
     * The opposite end is single. Calls pass both link names, and add and remove require non-null
     * entities because of the !! operator.
     */
    private class UnirectedFromOneAssociationSemanticsAccessor(source: Entity, sourceToTarget: String,
                                                               private val targetToSource: String, targetType: String) : AssociationSemanticsAccessor(source, sourceToTarget, targetType) {
        override fun set(`val`: Entity?) {
            UndirectedAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, `val`)
        }

        override fun add(`val`: Entity?) {
            UndirectedAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, `val`!!)
        }

        override fun remove(`val`: Entity?) {
            UndirectedAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, `val`!!)
        }

        override fun clear() {
            UndirectedAssociationSemantics.clearOneToMany(source, sourceToTarget, targetToSource)
        }
    }

    /**
     * The opposite end is multiple. set passes its arguments in reverse order (val first, then
     * targetToSource, sourceToTarget, then source), while add, remove and clear use many-to-many
     * calls from the source.
     */
    private class UnirectedFromManyAssociationSemanticsAccessor(source: Entity, sourceToTarget: String, private val targetToSource: String, targetType: String) : AssociationSemanticsAccessor(source, sourceToTarget, targetType) {
        override fun set(`val`: Entity?) {
            UndirectedAssociationSemantics.setManyToOne(`val`, targetToSource, sourceToTarget, source)
        }

        override fun add(`val`: Entity?) {
            UndirectedAssociationSemantics.createManyToMany(source, sourceToTarget, targetToSource, `val`!!)
        }

        override fun remove(`val`: Entity?) {
            UndirectedAssociationSemantics.removeManyToMany(source, sourceToTarget, targetToSource, `val`!!)
        }

        override fun clear() {
            UndirectedAssociationSemantics.clearManyToMany(source, sourceToTarget, targetToSource)
        }
    }

    /**
     * The source is the parent end. clear needs only the source-side link name, while the other
     * calls pass both names.
     */
    private class ParentAssociationSemanticsAccessor(source: Entity, sourceToTarget: String,
                                                     private val targetToSource: String, targetType: String) : AssociationSemanticsAccessor(source, sourceToTarget, targetType) {
        override fun set(`val`: Entity?) {
            AggregationAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, `val`)
        }

        override fun add(`val`: Entity?) {
            AggregationAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, `val`!!)
        }

        override fun remove(`val`: Entity?) {
            AggregationAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, `val`!!)
        }

        override fun clear() {
            AggregationAssociationSemantics.clearOneToMany(source, sourceToTarget)
        }
    }

    /**
     * Only set is supported here; it passes val first with targetToSource and the source last.
     * add, remove and clear throw, so setMulti fails for this end.
     */
    private class ChildFromOneAssociationSemanticsAccessor(source: Entity, sourceToTarget: String,
                                                           private val targetToSource: String, targetType: String) : AssociationSemanticsAccessor(source, sourceToTarget, targetType) {
        override fun set(`val`: Entity?) {
            AggregationAssociationSemantics.setOneToOne(`val`, targetToSource, sourceToTarget, source)
        }

        override fun add(`val`: Entity?) {
            throw UnsupportedOperationException()
        }

        override fun remove(`val`: Entity?) {
            throw UnsupportedOperationException()
        }

        override fun clear() {
            throw UnsupportedOperationException()
        }
    }

    /**
     * Same as the from-one child accessor, except that set uses the many-to-one aggregation call;
     * add, remove and clear throw.
     */
    private class ChildFromManyAssociationSemanticsAccessor(source: Entity, sourceToTarget: String, private val targetToSource: String,
                                                            targetType: String) : AssociationSemanticsAccessor(source, sourceToTarget, targetType) {
        override fun set(`val`: Entity?) {
            AggregationAssociationSemantics.setManyToOne(`val`, targetToSource, sourceToTarget, source)
        }

        override fun add(`val`: Entity?) {
            throw UnsupportedOperationException()
        }

        override fun remove(`val`: Entity?) {
            throw UnsupportedOperationException()
        }

        override fun clear() {
            throw UnsupportedOperationException()
        }
    }
}
