// Stand-in for Xodus DNQ's typed entity listeners (the maker's library): they get the typed entities of the changes
// that the in-memory store reports when a session is flushed.
package kotlinx.dnq.listener

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.ITransientChangesMultiplexer
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

interface XdEntityListener<in T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}

    fun addedSync(added: T) {}

    fun updatedSyncBeforeConstraints(old: T, current: T) {}

    fun updatedSync(old: T, current: T) {}

    fun removedSyncBeforeConstraints(removed: T) {}

    fun removedSync(removed: T) {}
}

/** Wraps the entities of the changes for a typed listener; equal to another adapter of the same listener. */
private class EntityListenerAdapter<T : XdEntity>(val listener: XdEntityListener<T>) : IEntityListener<Entity> {
    override fun addedSyncBeforeConstraints(added: Entity) = listener.addedSyncBeforeConstraints(added.toXd())
    override fun addedSync(added: Entity) = listener.addedSync(added.toXd())
    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = listener.updatedSyncBeforeConstraints(old.toXd(), current.toXd())
    override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(old.toXd(), current.toXd())
    override fun removedSyncBeforeConstraints(removed: Entity) = listener.removedSyncBeforeConstraints(removed.toXd())
    override fun removedSync(removed: Entity) = listener.removedSync(removed.toXd())

    override fun equals(other: Any?) = other is EntityListenerAdapter<*> && other.listener == listener
    override fun hashCode() = listener.hashCode()
}

fun <T : XdEntity> ITransientChangesMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) =
    addListener(entityType.entityType, EntityListenerAdapter(listener))

fun <T : XdEntity> ITransientChangesMultiplexer.removeListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) =
    removeListener(entityType.entityType, EntityListenerAdapter(listener))
