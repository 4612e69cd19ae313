/*
 * Models an update status identified only by its id, with three shared instances. Equality and
 * hashing use the id alone, so a fresh Status("deny") equals DENY_UPDATE.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required

open class Status(id: String? = null) : DelegateProvider<Entity>() {
    var id by string_required()

    init {
        // A null id leaves the required id property unassigned.
        id?.let { this.id = it }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is Status && other.id == id) {
            return true
        }
        return false
    }

    /**
     * Returns the pair form, e.g. "allow" to ALLOW_UPDATE, for building maps keyed by id.
     */
    fun entry() = id to this

    protected open fun isAccessible(): Boolean = true

    companion object {
        val ALLOW_UPDATE = Status("allow")
        val DENY_UPDATE = Status("deny")
        val UPDATE = Status("update")
    }
}
