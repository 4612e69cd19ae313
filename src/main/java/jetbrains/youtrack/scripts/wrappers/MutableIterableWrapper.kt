/*
 * Gives scripts an editable view of an entity's multi-valued property, and storage is untouched
 * until applyChanges. Pending additions and removals sit in two sets laid over the current values
 * from iterableProvider, and size, contains and iteration all read through that overlay. Adding a
 * value that is pending removal only cancels the removal, and the reverse also holds. applyChanges
 * writes the merged values back through the resolver's set, and only when something is pending.
 */
package jetbrains.youtrack.scripts.wrappers

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.ValueResolver
import jetbrains.youtrack.core.annotations.PluginSandbox

class MutableIterableWrapper(private val self: Entity, private val propertyValueResolver: PropertyValueResolver,
                             entityIterableProvider: () -> Iterable<Entity>)
    : ImmutableIterableWrapper(propertyValueResolver as ValueResolver, entityIterableProvider) {

    /**
     * Both sets are created on first use, so null and empty both mean nothing is pending.
     */
    private var toBeAdded: MutableSet<Entity>? = null
    private var toBeRemoved: MutableSet<Entity>? = null

    override val iterable: Iterable<Entity>
        @PluginSandbox get() = ChangedIterable(iterableProvider())

    /**
     * Stored count plus pending adds minus pending removes: for example, 3 stored, 1 added and 1
     * removed gives 3. This holds only while added values are absent from storage and removed ones
     * present, which doAdd and doRemove keep.
     */
    @PluginSandbox override fun size(): Int = iterableProvider().count() + (toBeAdded?.size ?: 0) - (toBeRemoved?.size ?: 0)

    @PluginSandbox fun hasModifications(): Boolean = (!toBeAdded.isNullOrEmpty()) || (!toBeRemoved.isNullOrEmpty())

    @PluginSandbox
    fun add(o: Any?) {
        doAdd(propertyValueResolver.unwrap(o))
    }

    @PluginSandbox
    fun remove(o: Any?) {
        doRemove(propertyValueResolver.unwrap(o))
    }

    @PluginSandbox
    fun clear() {
        toBeAdded?.clear()
        // Pending adds are dropped first, then every stored value is marked for removal.
        iterableProvider().forEach { doRemove(it) }
    }

    @PluginSandbox override operator fun contains(value: Any?): Boolean {
        val actualValue = propertyValueResolver.unwrap(value)
        // Pending sets are checked before storage, so the overlay decides membership.
        if (toBeAdded?.contains(actualValue) == true) return true
        if (toBeRemoved?.contains(actualValue) == true) return false
        return iterableProvider().contains(actualValue)
    }

    private fun doAdd(e: Any?) {
        // Null and the owning entity itself are ignored. A value already stored only needs any
        // pending removal cancelled.
        if (e != null && !EntityOperations.equals(e as Entity, self)) {
            if (iterableProvider().contains(e)) toBeRemoved?.remove(e)
            else toBeAdded = toBeAdded.alaPutIfAbsent(toBeRemoved, e)
        }
    }

    private fun doRemove(e: Any?) {
        if (e is Entity) {
            // A stored value becomes a pending removal, or cancels a matching pending add. A value
            // that is not stored can only be a pending add, so it is simply dropped from that set.
            if (iterableProvider().contains(e)) toBeRemoved = toBeRemoved.alaPutIfAbsent(toBeAdded, e)
            else toBeAdded?.remove(e)
        }
    }

    /**
     * If contender holds e, it is taken out of contender and the receiver is returned unchanged.
     * Otherwise e is added to the receiver, with a new LinkedHashSet when the receiver is null,
     * and the result is returned for the caller to reassign.
     */
    private fun MutableSet<Entity>?.alaPutIfAbsent(contender: MutableSet<Entity>?, e: Entity): MutableSet<Entity>? =
            if (contender.isNullOrEmpty() || !contender.remove(e)) {
                if (this == null) LinkedHashSet<Entity>().apply { add(e) }
                else this.apply { add(e) }
            } else this

    fun applyChanges() {
        if (hasModifications()) {
            propertyValueResolver.set(self, iterable)
        }
    }

    /**
     * The merged values are fixed when the iterable is built; edits made afterwards do not show in
     * an existing instance.
     */
    inner class ChangedIterable(wrappedSeq: Iterable<Entity>) : Iterable<Entity> {
        private var wrappedSeq = wrappedSeq

        init {
            if (hasModifications()) {
                this.wrappedSeq = (this.wrappedSeq + (toBeAdded ?: emptySet())) - (toBeRemoved ?: emptySet())
            }
        }

        @PluginSandbox
        override fun iterator(): Iterator<Entity> {
            return wrappedSeq.iterator()
        }

        @PluginSandbox
        fun matchProperty(entity: Entity?, fieldName: String): Boolean {
            // True only for the owning entity together with this resolver's property name.
            return EntityOperations.equals(entity, self) && fieldName == propertyValueResolver.propertyName
        }

        val added: Iterable<Any>? @PluginSandbox get() = toBeAdded
        val removed: Iterable<Any>? @PluginSandbox get() = toBeRemoved
    }
}
