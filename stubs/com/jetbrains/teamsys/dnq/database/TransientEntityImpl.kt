// Stand-in for the Xodus DNQ transient entity: reads and writes an entity of the in-memory store through the
// session of the current thread (reads outside a session see the flushed state).
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import java.io.ByteArrayInputStream
import java.io.InputStream

/** A re-iterable sequence of entities. */
class EntityIterableImpl(private val source: () -> Sequence<Entity>) : EntityIterable {
    override fun iterator(): MutableIterator<Entity> = object : MutableIterator<Entity>, Iterator<Entity> by source().iterator() {
        override fun remove() = throw UnsupportedOperationException()
    }

    override fun size() = source().count().toLong()

    override fun isEmpty() = source().none()

    override fun getFirst(): Entity? = source().firstOrNull()

    companion object {
        val EMPTY = EntityIterableImpl { emptySequence() }
    }
}

abstract class AbstractEntityImpl(val storeImpl: TransientEntityStoreImpl, private val entityId: PersistentEntityId) : TransientEntity {
    internal abstract fun data(): EntityData?

    internal abstract fun writable(): EntityData

    override fun getId(): EntityId = entityId

    override fun getType(): String = storeImpl.getEntityType(entityId.typeId)

    override fun toIdString() = entityId.toString()

    override fun getStore(): TransientEntityStore = storeImpl

    override fun getProperty(propertyName: String): Comparable<*>? = data()?.properties?.get(propertyName)

    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean =
        writable().properties.put(propertyName, value) != value

    override fun deleteProperty(propertyName: String) = writable().properties.remove(propertyName) != null

    override fun getPropertyNames(): List<String> = data()?.properties?.keys?.toList().orEmpty()

    override fun getBlobString(blobName: String): String? = data()?.blobs?.get(blobName)?.toString(Charsets.UTF_8)

    override fun setBlobString(blobName: String, blobString: String): Boolean {
        writable().blobs[blobName] = blobString.toByteArray(Charsets.UTF_8)
        return true
    }

    override fun getBlob(blobName: String): InputStream? = data()?.blobs?.get(blobName)?.let { ByteArrayInputStream(it) }

    override fun setBlob(blobName: String, blob: InputStream) {
        writable().blobs[blobName] = blob.use { it.readBytes() }
    }

    override fun getBlobSize(blobName: String): Long = data()?.blobs?.get(blobName)?.size?.toLong() ?: -1

    override fun deleteBlob(blobName: String) = writable().blobs.remove(blobName) != null

    override fun getLink(linkName: String): Entity? =
        data()?.links?.get(linkName)?.firstOrNull()?.let { storeImpl.entity(it) }

    override fun setLink(linkName: String, target: Entity?): Boolean {
        val links = writable().links
        val old = links[linkName]
        if (target == null) return links.remove(linkName) != null
        val targetId = sameStoreId(target)
        if (old != null && old.size == 1 && targetId in old) return false
        links[linkName] = linkedSetOf(targetId)
        return true
    }

    override fun addLink(linkName: String, target: Entity): Boolean =
        writable().links.getOrPut(linkName) { LinkedHashSet() }.add(sameStoreId(target))

    /** A link keeps the id of its target, so it can only lead to an entity of the same store. */
    private fun sameStoreId(target: Entity): PersistentEntityId {
        require((target as? AbstractEntityImpl)?.storeImpl.let { it == null || it === storeImpl }) { "$this can't link to $target of another store" }
        return target.id as PersistentEntityId
    }

    override fun deleteLink(linkName: String, target: Entity): Boolean {
        val links = writable().links
        val removed = links[linkName]?.remove(target.id as PersistentEntityId) ?: false
        if (links[linkName]?.isEmpty() == true) links.remove(linkName)
        return removed
    }

    override fun deleteLinks(linkName: String) {
        writable().links.remove(linkName)
    }

    override fun getLinks(linkName: String): EntityIterable = EntityIterableImpl {
        data()?.links?.get(linkName)?.toList().orEmpty().asSequence()
            .filter { storeImpl.read(it) != null && !isRemovedInSession(it) }
            .map { storeImpl.entity(it) }
    }

    private fun isRemovedInSession(id: PersistentEntityId) = storeImpl.currentSession?.removed?.contains(id) == true

    override fun getLinkNames(): List<String> = data()?.links?.keys?.toList().orEmpty()

    override fun compareTo(other: Entity) = id.compareTo(other.id)

    override fun equals(other: Any?) = other is Entity && other.id == id

    override fun hashCode() = id.hashCode()

    override fun toString() = "$type[$id]"
}

class TransientEntityImpl internal constructor(store: TransientEntityStoreImpl, private val persistentId: PersistentEntityId) :
    AbstractEntityImpl(store, persistentId) {

    private val session: TransientSessionImpl
        get() = storeImpl.currentSession ?: throw IllegalStateException("There is no transaction in the current thread")

    override fun data(): EntityData? = storeImpl.read(persistentId)

    override fun writable(): EntityData {
        check(!isRemoved) { "Entity $this is removed" }
        return session.write(persistentId)
    }

    override fun getPersistentEntity(): PersistentEntity = PersistentEntityImpl(storeImpl, persistentId)

    override fun isNew() = storeImpl.currentSession?.created?.contains(persistentId) == true

    override fun isRemoved(): Boolean {
        val session = storeImpl.currentSession ?: return storeImpl.flushed[persistentId] == null
        return persistentId in session.removed || session.read(persistentId) == null
    }

    override fun isReadonly() = false

    override fun hasChanges(): Boolean = storeImpl.currentSession?.changed?.containsKey(persistentId) == true &&
        (isNew || isRemoved || hasChangedFields())

    private fun hasChangedFields() = storeImpl.currentSession!!.transientChangesTracker.let {
        it.getChangedProperties(this).isNotEmpty() || it.getChangedLinks(this).isNotEmpty()
    }

    override fun hasChanges(property: String): Boolean {
        val tracker = storeImpl.currentSession?.transientChangesTracker ?: return false
        return property in tracker.getChangedProperties(this) || property in tracker.getChangedLinks(this)
    }

    override fun getAddedLinks(name: String): EntityIterable {
        val before = storeImpl.flushed[persistentId]?.links?.get(name).orEmpty()
        val now = data()?.links?.get(name).orEmpty()
        return EntityIterableImpl { (now - before).asSequence().map { storeImpl.entity(it) } }
    }

    override fun getRemovedLinks(name: String): EntityIterable {
        val before = storeImpl.flushed[persistentId]?.links?.get(name).orEmpty()
        val now = if (isRemoved) emptySet() else data()?.links?.get(name).orEmpty()
        return EntityIterableImpl { (before - now).asSequence().map { storeImpl.entity(it) } }
    }

    override fun delete(): Boolean {
        if (isRemoved) return false
        session.delete(persistentId)
        return true
    }
}

/** The flushed state of an entity. */
class PersistentEntityImpl internal constructor(store: TransientEntityStoreImpl, private val persistentId: PersistentEntityId) :
    AbstractEntityImpl(store, persistentId), PersistentEntity {
    override fun data(): EntityData? = storeImpl.flushed[persistentId]

    override fun writable(): EntityData = throw UnsupportedOperationException("The flushed state of $this can't be changed")

    override fun getSnapshot(snapshot: Any?): PersistentEntity = this

    override fun getPersistentEntity(): PersistentEntity = this

    override fun isNew() = false

    override fun isRemoved() = data() == null

    override fun isReadonly() = true

    override fun hasChanges() = false

    override fun hasChanges(property: String) = false

    override fun getAddedLinks(name: String): EntityIterable = EntityIterableImpl.EMPTY

    override fun getRemovedLinks(name: String): EntityIterable = EntityIterableImpl.EMPTY

    override fun delete(): Boolean = throw UnsupportedOperationException("The flushed state of $this can't be removed")
}

/**
 * A read-only view of an entity as it was flushed: the old side of an update (it tells which properties and links
 * the session changed in [changed]), or what a removed entity held.
 */
class ReadonlyTransientEntityImpl(private val persistent: PersistentEntity, private val transientStore: TransientEntityStore,
                                  private val changed: TransientEntity? = null) :
    TransientEntity by (persistent as PersistentEntityImpl) {
    override fun getStore() = transientStore

    override fun hasChanges(property: String) = changed?.hasChanges(property) ?: false

    override fun equals(other: Any?) = persistent == other

    override fun hashCode() = persistent.hashCode()

    override fun toString() = persistent.toString()
}

object TransientStoreUtil {
    /** The entity as seen by the session of the current thread. */
    fun reattach(entity: Entity?): TransientEntity? = entity?.let {
        val store = (it as? AbstractEntityImpl)?.storeImpl ?: return it as? TransientEntity
        store.entity(it.id as PersistentEntityId)
    }
}

fun Entity.reattachTransient(): TransientEntity = TransientStoreUtil.reattach(this)!!

object EntityOperations {
    fun isNew(entity: Entity?) = (entity as? TransientEntity)?.isNew ?: false

    fun isRemoved(entity: Entity?) = entity == null || (entity as? TransientEntity)?.isRemoved ?: false

    fun hasChanges(entity: TransientEntity?, property: String) = entity?.hasChanges(property) ?: false

    fun remove(entity: Entity?) {
        entity?.delete()
    }

    fun equals(entity: Any?, other: Any?): Boolean = entity == other
}
