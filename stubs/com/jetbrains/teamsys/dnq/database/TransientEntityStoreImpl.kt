// Stand-in for the Xodus DNQ transient store (the maker's entity store): a small in-memory store.
// Each thread works in a session that keeps its changes apart until flush; a flush calls the session listeners and
// the entity listeners of the changes multiplexer, checks the constraints and makes the changes visible to all.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.TransientChangesTracker
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.exodus.query.QueryEngine
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** The stored state of one entity. A flushed state is never changed: a session changes its own copy. */
internal class EntityData(val id: PersistentEntityId, val type: String) {
    val properties = HashMap<String, Comparable<*>>()
    val blobs = HashMap<String, ByteArray>()
    val links = LinkedHashMap<String, LinkedHashSet<PersistentEntityId>>()

    fun copy() = EntityData(id, type).also { copy ->
        copy.properties.putAll(properties)
        copy.blobs.putAll(blobs)
        links.forEach { (name, targets) -> copy.links[name] = LinkedHashSet(targets) }
    }
}

/** Checks an entity before its session is flushed; registered by the entity model (required fields, indices, beforeFlush). */
fun interface FlushCheck {
    fun check(entity: TransientEntity, changeType: EntityChangeType): DataIntegrityViolationException?
}

/** An in-memory store; the store of the process unless [processStore] is false (a second store, such as a legacy one). */
class TransientEntityStoreImpl(processStore: Boolean = true) : TransientEntityStore {
    companion object {
        /** The store of the process (the last one made as such). */
        @Volatile
        lateinit var instance: TransientEntityStoreImpl
            private set
    }

    init {
        if (processStore) instance = this
    }

    private val flushLock = ReentrantLock()
    internal val flushed = ConcurrentHashMap<PersistentEntityId, EntityData>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val typeNames = ConcurrentHashMap<Int, String>()
    private val linkIds = ConcurrentHashMap<String, Int>()
    private val lastLocalIds = ConcurrentHashMap<Int, AtomicLong>()
    private val idsByType = ConcurrentHashMap<Int, ConcurrentSkipListSet<Long>>()
    private val sessions = ThreadLocal.withInitial { ArrayDeque<TransientSessionImpl>() }
    private val listeners = CopyOnWriteArrayList<TransientStoreSessionListener>()
    private val entities = ConcurrentHashMap<PersistentEntityId, TransientEntityImpl>()
    val flushChecks = CopyOnWriteArrayList<FlushCheck>()

    override val modelMetaData = ModelMetaDataImpl()
    override val queryEngine = QueryEngine(this)
    override val changesMultiplexer = TransientChangesMultiplexer()

    override val threadSession: TransientStoreSession? get() = sessions.get().lastOrNull()

    override val session: TransientStoreSession
        get() = threadSession ?: throw IllegalStateException("There is no transaction in the current thread")

    internal val currentSession: TransientSessionImpl? get() = sessions.get().lastOrNull()

    override fun addListener(listener: TransientStoreSessionListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: TransientStoreSessionListener) {
        listeners.remove(listener)
    }

    override fun beginSession(readonly: Boolean, isNew: Boolean): TransientStoreSession =
        TransientSessionImpl(this, readonly).also { sessions.get().addLast(it) }

    internal fun closeSession(session: TransientSessionImpl) {
        sessions.get().remove(session)
    }

    override fun <T> transactional(readonly: Boolean, isNew: Boolean, block: (TransientStoreSession) -> T): T {
        val current = currentSession
        if (current != null && !isNew) {
            return block(current)
        }
        val session = beginSession(readonly, isNew)
        try {
            val result = block(session)
            if (readonly) session.abort() else session.commit()
            return result
        } catch (t: Throwable) {
            if (session.isOpened) session.abort()
            throw t
        }
    }

    override fun getEntity(id: EntityId): TransientEntity {
        val persistentId = id as? PersistentEntityId ?: PersistentEntityId(id.typeId, id.localId)
        if (read(persistentId) == null) {
            throw EntityRemovedInDatabaseException(typeNames[id.typeId] ?: "?", id)
        }
        return entity(persistentId)
    }

    internal fun entity(id: PersistentEntityId): TransientEntityImpl = entities.computeIfAbsent(id) { TransientEntityImpl(this, it) }

    fun getEntityTypeId(entityType: String): Int = typeIds.computeIfAbsent(entityType) { name ->
        (typeIds.size).also { typeNames[it] = name }
    }

    fun getEntityType(entityTypeId: Int): String =
        typeNames[entityTypeId] ?: throw IllegalArgumentException("Unknown entity type id $entityTypeId")

    fun getLinkId(linkName: String, allowCreate: Boolean): Int =
        linkIds[linkName] ?: if (allowCreate) linkIds.computeIfAbsent(linkName) { linkIds.size } else -1

    internal fun newId(entityType: String): PersistentEntityId {
        val typeId = getEntityTypeId(entityType)
        return PersistentEntityId(typeId, lastLocalIds.computeIfAbsent(typeId) { AtomicLong(-1) }.incrementAndGet())
    }

    /** The state of the entity as the current thread sees it. */
    internal fun read(id: PersistentEntityId): EntityData? {
        val session = currentSession
        return if (session != null) session.read(id) else flushed[id]
    }

    /** Ids of the entities of the given type (not of its subtypes) as the current thread sees them, in creation order. */
    internal fun ids(entityType: String): Sequence<PersistentEntityId> {
        val typeId = typeIds[entityType]
        val session = currentSession
        val stored = if (typeId == null) emptySequence() else
            (idsByType[typeId] ?: emptySet<Long>()).toList().asSequence().map { PersistentEntityId(typeId, it) }
        if (session == null) return stored
        val created = session.created.filter { it.typeId == typeId }
        return (stored + created.asSequence()).filter { it !in session.removed }
    }

    internal fun flushSession(session: TransientSessionImpl) {
        flushLock.withLock {
            var changes = session.changes()
            if (changes.isEmpty()) return
            listeners.forEach { it.beforeFlushBeforeConstraints(session, changes) }
            changes.forEach { change -> notify(change) { listener, old -> beforeConstraints(listener, change, old) } }
            changes = session.changes()
            val violations = changes.mapNotNullTo(LinkedHashSet()) { change ->
                flushChecks.firstNotNullOfOrNull { it.check(change.transientEntity, change.changeType) }
            }
            if (violations.isNotEmpty()) {
                listeners.forEach { it.afterConstraintsFail(session, violations) }
                throw ConstraintsValidationException(violations)
            }
            listeners.forEach { it.beforeFlushAfterConstraints(session, changes) }
            changes.forEach { change -> notify(change) { listener, old -> afterConstraints(listener, change, old) } }
            changes = session.changes()
            session.applyTo(this)
            listeners.forEach { it.flushed(session, changes) }
        }
    }

    internal fun store(data: EntityData) {
        flushed[data.id] = data
        idsByType.computeIfAbsent(data.id.typeId) { ConcurrentSkipListSet() }.add(data.id.localId)
    }

    internal fun remove(id: PersistentEntityId) {
        flushed.remove(id)
        idsByType[id.typeId]?.remove(id.localId)
    }

    private fun notify(change: TransientEntityChange, call: (IEntityListener<Any?>, TransientEntity) -> Unit) {
        val entity = change.transientEntity
        val old = ReadonlyTransientEntityImpl(entity.persistentEntity, this, entity)
        var type: String? = entity.type
        while (type != null) {
            changesMultiplexer.listenersOf(type).forEach { call(it, old) }
            type = modelMetaData.getEntityMetaData(type)?.superType
        }
    }

    private fun beforeConstraints(listener: IEntityListener<Any?>, change: TransientEntityChange, old: TransientEntity) {
        when (change.changeType) {
            EntityChangeType.ADD -> listener.addedSyncBeforeConstraints(change.transientEntity)
            EntityChangeType.UPDATE -> listener.updatedSyncBeforeConstraints(old, change.transientEntity)
            EntityChangeType.REMOVE -> listener.removedSyncBeforeConstraints(change.transientEntity)
        }
    }

    private fun afterConstraints(listener: IEntityListener<Any?>, change: TransientEntityChange, old: TransientEntity) {
        when (change.changeType) {
            EntityChangeType.ADD -> listener.addedSync(change.transientEntity)
            EntityChangeType.UPDATE -> listener.updatedSync(old, change.transientEntity)
            EntityChangeType.REMOVE -> listener.removedSync(change.transientEntity)
        }
    }
}

class TransientSessionImpl(override val store: TransientEntityStoreImpl, override val isReadonly: Boolean) : TransientStoreSession {
    internal val changed = LinkedHashMap<PersistentEntityId, EntityData>()
    internal val created = LinkedHashSet<PersistentEntityId>()
    internal val removed = LinkedHashSet<PersistentEntityId>()
    private val userObjects = HashMap<Any, Any?>()

    override var isOpened = true
        private set

    override val transientChangesTracker = TransientChangesTrackerImpl(this)

    /**
     * In this stub, reads see another session's flush as soon as it happens, because the flushed
     * map is shared and live. In Xodus, a transaction reads from the snapshot taken when it began,
     * so later commits by others stay invisible to it.
     */
    internal fun read(id: PersistentEntityId): EntityData? = changed[id] ?: store.flushed[id]

    internal fun write(id: PersistentEntityId): EntityData {
        check(isOpened) { "The session is closed" }
        return changed.getOrPut(id) {
            (store.flushed[id] ?: throw EntityRemovedInDatabaseException(id.toString(), id)).copy()
        }
    }

    override fun newEntity(entityType: String): TransientEntity {
        check(isOpened) { "The session is closed" }
        val id = store.newId(entityType)
        changed[id] = EntityData(id, entityType)
        created.add(id)
        return store.entity(id)
    }

    internal fun delete(id: PersistentEntityId) {
        if (id in removed) return
        if (id !in changed) write(id)
        removed.add(id)
    }

    override fun getEntity(id: EntityId): TransientEntity = store.getEntity(id)

    override fun hasChanges() = changed.isNotEmpty() || removed.isNotEmpty()

    /** The changes against the flushed state; an entity created and removed in the session is no change. */
    internal fun changes(): Set<TransientEntityChange> = changed.keys.mapNotNullTo(LinkedHashSet()) { id ->
        val entity = store.entity(id)
        when {
            id in created && id in removed -> null
            id in created -> TransientEntityChange(entity, EntityChangeType.ADD)
            id in removed -> TransientEntityChange(entity, EntityChangeType.REMOVE)
            transientChangesTracker.getChangedProperties(entity).isEmpty() && transientChangesTracker.getChangedLinks(entity).isEmpty() -> null
            else -> TransientEntityChange(entity, EntityChangeType.UPDATE)
        }
    }

    internal fun applyTo(store: TransientEntityStoreImpl) {
        changed.forEach { (id, data) ->
            if (id in removed) store.remove(id) else store.store(data)
        }
        clear()
    }

    private fun clear() {
        changed.clear()
        created.clear()
        removed.clear()
    }

    override fun flush() {
        check(isOpened) { "The session is closed" }
        if (isReadonly) {
            check(!hasChanges()) { "A read-only session can't be flushed with changes" }
            return
        }
        store.flushSession(this)
    }

    override fun revert() = clear()

    override fun commit() {
        try {
            flush()
        } finally {
            close()
        }
    }

    override fun abort() {
        clear()
        close()
    }

    private fun close() {
        isOpened = false
        store.closeSession(this)
    }

    override fun getUserObject(key: Any): Any? = userObjects[key]

    override fun setUserObject(key: Any, value: Any?) {
        userObjects[key] = value
    }
}

class TransientChangesTrackerImpl(private val session: TransientSessionImpl) : TransientChangesTracker {
    override val changedEntities: Set<TransientEntity>
        get() = session.changed.keys.mapTo(LinkedHashSet()) { session.store.entity(it) }

    /**
     * In this stub, the snapshot is the live map of flushed states, which later flushes change. In
     * Xodus DNQ, the snapshot is a read-only view of the store as it stood when the session began.
     */
    override val snapshot: Any get() = session.store.flushed

    override fun getChangedProperties(entity: TransientEntity): Set<String> {
        val id = entity.id as PersistentEntityId
        val now = session.changed[id] ?: return emptySet()
        val before = session.store.flushed[id]
        val names = now.properties.keys + now.blobs.keys + before?.properties?.keys.orEmpty() + before?.blobs?.keys.orEmpty()
        return names.filterTo(LinkedHashSet()) { name ->
            now.properties[name] != before?.properties?.get(name) ||
                !(now.blobs[name] contentEquals before?.blobs?.get(name))
        }
    }

    override fun getChangedLinks(entity: TransientEntity): Set<String> {
        val id = entity.id as PersistentEntityId
        val now = session.changed[id] ?: return emptySet()
        val before = session.store.flushed[id]
        val names = now.links.keys + before?.links?.keys.orEmpty()
        return names.filterTo(LinkedHashSet()) { name ->
            now.links[name].orEmpty() != before?.links?.get(name).orEmpty()
        }
    }

    fun hasPropertyChanges(entity: TransientEntity, propertyName: String) = propertyName in getChangedProperties(entity)
}

/** Connects the entity listeners to the entity types whose changes they follow. */
internal fun TransientChangesMultiplexer.listenersOf(entityType: String): List<IEntityListener<Any?>> =
    @Suppress("UNCHECKED_CAST") (listeners[entityType].orEmpty() as List<IEntityListener<Any?>>)
