// Stand-in for the Xodus DNQ transient store API; implemented by com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.QueryEngine
import jetbrains.exodus.query.metadata.ModelMetaData

interface TransientEntityStore {
    /** The session of the current thread, or null when none is open. */
    val threadSession: TransientStoreSession?

    /** The session of the current thread; fails when none is open. */
    val session: TransientStoreSession

    val queryEngine: QueryEngine

    val modelMetaData: ModelMetaData

    val changesMultiplexer: ITransientChangesMultiplexer

    fun addListener(listener: TransientStoreSessionListener)

    fun removeListener(listener: TransientStoreSessionListener)

    fun beginSession(readonly: Boolean = false, isNew: Boolean = false): TransientStoreSession

    /**
     * Runs [block] in the session of the current thread, or in a new one that is flushed at the end
     * (aborted when [block] throws or when [readonly]). [isNew] always opens a new session that sees only flushed data.
     */
    fun <T> transactional(readonly: Boolean = false, isNew: Boolean = false, block: (TransientStoreSession) -> T): T

    fun getEntity(id: EntityId): TransientEntity
}

interface TransientStoreSession {
    val store: TransientEntityStore

    val transientChangesTracker: TransientChangesTracker

    val isReadonly: Boolean

    val isOpened: Boolean

    fun newEntity(entityType: String): TransientEntity

    fun getEntity(id: EntityId): TransientEntity

    fun hasChanges(): Boolean

    /** Checks the changes, calls the listeners and makes the changes visible to other sessions; the session stays open. */
    fun flush()

    /** Drops the changes that are not flushed yet; the session stays open. */
    fun revert()

    /** Flushes and closes the session. */
    fun commit()

    /** Drops the changes and closes the session. */
    fun abort()

    fun getUserObject(key: Any): Any?

    fun setUserObject(key: Any, value: Any?)
}

interface TransientChangesTracker {
    /** Entities added, updated or removed in the session and not flushed yet. */
    val changedEntities: Set<TransientEntity>

    /** The flushed state the changes are made against. */
    val snapshot: Any

    fun getChangedProperties(entity: TransientEntity): Set<String>

    fun getChangedLinks(entity: TransientEntity): Set<String>
}

enum class EntityChangeType { ADD, UPDATE, REMOVE }

class TransientEntityChange(
    val transientEntity: TransientEntity,
    val changeType: EntityChangeType
) {
    override fun toString() = "$changeType ${transientEntity.type}[${transientEntity.id}]"
}

/** Listens to the flushes of every session of a store. */
interface TransientStoreSessionListener {
    fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}

    fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}

    fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<jetbrains.exodus.database.exceptions.DataIntegrityViolationException>) {}

    fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
}

/** Listens to the changes of the entities of one type, called while a session is flushed. */
interface IEntityListener<T> {
    fun addedSyncBeforeConstraints(added: T) {}

    fun addedSync(added: T) {}

    fun updatedSyncBeforeConstraints(old: T, current: T) {}

    fun updatedSync(old: T, current: T) {}

    fun removedSyncBeforeConstraints(removed: T) {}

    fun removedSync(removed: T) {}
}

interface ITransientChangesMultiplexer {
    fun addListener(entityType: String, listener: IEntityListener<*>)

    fun removeListener(entityType: String, listener: IEntityListener<*>)
}
