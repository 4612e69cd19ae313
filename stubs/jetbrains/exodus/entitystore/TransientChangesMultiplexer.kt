// Stand-in for the Xodus DNQ changes multiplexer: keeps the entity listeners per entity type; the in-memory store
// calls them for the changes of that type and of its subtypes when a session is flushed.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.ITransientChangesMultiplexer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class TransientChangesMultiplexer : ITransientChangesMultiplexer {
    val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<IEntityListener<*>>>()

    override fun addListener(entityType: String, listener: IEntityListener<*>) {
        listeners.computeIfAbsent(entityType) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    override fun removeListener(entityType: String, listener: IEntityListener<*>) {
        listeners[entityType]?.remove(listener)
    }
}

/** Base of the listeners that follow only some of the changes. */
abstract class EntityAdapter<T> : IEntityListener<T>
