// Stand-in for the host server's persistence helpers (jetbrains.youtrack.core.persistent): self-registering entity
// listeners, the base entities (files, project documents, channels), the All Users group, the view of the store as
// the persistent (Xodus) store the callers ask for, and a per-transaction value cache.
package jetbrains.youtrack.core.persistent

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdStringProp
import mu.KLogging
import org.springframework.beans.factory.InitializingBean
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.full.companionObjectInstance
import kotlinx.dnq.query.asQuery as asXdQuery

/**
 * An entity listener that registers itself, once Spring has set it up, for the entity type of its type argument.
 * The listeners of one type are called in the order of their [priority] (lowest first).
 */
open class SelfRegisteredXdListener<T : XdEntity> : XdEntityListener<T>, InitializingBean {
    companion object : KLogging() {
        private val dispatchers = ConcurrentHashMap<String, Dispatcher<*>>()
    }

    open val priority: Int get() = 0

    /** The entity type named by the type argument of the class that extends this one. */
    @Suppress("UNCHECKED_CAST")
    private fun listenedEntityType(): XdEntityType<T> {
        var type: java.lang.reflect.Type? = javaClass.genericSuperclass
        while (type != null) {
            if (type is ParameterizedType && type.rawType == SelfRegisteredXdListener::class.java) {
                val entityClass = type.actualTypeArguments[0] as Class<*>
                return entityClass.kotlin.companionObjectInstance as XdEntityType<T>
            }
            type = ((type as? ParameterizedType)?.rawType as? Class<*> ?: type as? Class<*>)?.genericSuperclass
        }
        throw IllegalStateException("${javaClass.name} names no entity type")
    }

    override fun afterPropertiesSet() {
        val entityType = listenedEntityType()
        @Suppress("UNCHECKED_CAST")
        val dispatcher = dispatchers.computeIfAbsent(entityType.entityType) {
            Dispatcher<T>().also { TransientStoreContainer.store.changesMultiplexer.addListener(entityType, it) }
        } as Dispatcher<T>
        dispatcher.add(this)
        logger.debug { "${javaClass.simpleName} listens to ${entityType.entityType}" }
    }

    /** Calls the listeners of one entity type in the order of their priority. */
    private class Dispatcher<T : XdEntity> : XdEntityListener<T> {
        private val listeners = CopyOnWriteArrayList<SelfRegisteredXdListener<T>>()

        fun add(listener: SelfRegisteredXdListener<T>) {
            synchronized(listeners) {
                if (listeners.none { it === listener }) {
                    listeners.add(listener)
                    val sorted = listeners.sortedBy { it.priority }
                    listeners.clear()
                    listeners.addAll(sorted)
                }
            }
        }

        override fun addedSyncBeforeConstraints(added: T) = listeners.forEach { it.addedSyncBeforeConstraints(added) }
        override fun addedSync(added: T) = listeners.forEach { it.addedSync(added) }
        override fun updatedSyncBeforeConstraints(old: T, current: T) = listeners.forEach { it.updatedSyncBeforeConstraints(old, current) }
        override fun updatedSync(old: T, current: T) = listeners.forEach { it.updatedSync(old, current) }
        override fun removedSyncBeforeConstraints(removed: T) = listeners.forEach { it.removedSyncBeforeConstraints(removed) }
        override fun removedSync(removed: T) = listeners.forEach { it.removedSync(removed) }
    }
}

/** A file kept in the store: its content, name and size. */
abstract class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentFile>("PersistentFile", TransientStoreContainer) {
        private const val CONTENT = "content"
    }

    var nameAndExtension: String? by xdStringProp()

    /** The content, read anew on each call; setting null removes it. */
    var content: InputStream?
        get() = entity.getBlob(CONTENT)
        set(value) {
            if (value == null) entity.deleteBlob(CONTENT) else entity.setBlob(CONTENT, value)
        }

    /** The size of the content in bytes, -1 when there is none. */
    val size: Long get() = entity.getBlobSize(CONTENT)

    protected fun copyContentTo(target: XdPersistentFile) {
        target.nameAndExtension = nameAndExtension
        entity.getBlob(CONTENT)?.use { target.content = ByteArrayInputStream(it.readBytes()) }
    }
}

/** An entity of a project: an issue or an article. */
abstract class XdProjectDocument(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectDocument>("ProjectDocument", TransientStoreContainer)

    abstract val project: XdProject?
}

/** A way messages come in (a mail box, an app, ...). */
abstract class XdChannel(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdChannel>("Channel", TransientStoreContainer)

    abstract val type: String

    abstract val name: String
}

/** Something that holds (and may show) an entity of the store. */
interface EntityContainer<T> {
    val wrappedEntity: T?

    val entityLocalId: Long
}

/** The group every registered user belongs to; made on first use. */
val xdAllUsersGroup: XdUserGroup
    get() {
        XdUserGroup.filter { it.allUsersGroup eq true }.firstOrNull()?.let { return it }
        val store = TransientStoreContainer.store
        val id = store.transactional(isNew = true) {
            (XdUserGroup.filter { it.allUsersGroup eq true }.firstOrNull() ?: XdUserGroup.new {
                name = XdUserGroup.ALL_USERS_GROUP_NAME
                allUsersGroup = true
            }).entity.id
        }
        return XdUserGroup.wrap(store.getEntity(id))
    }

/** The id the store gives the entity type. */
val XdEntityType<*>.entityTypeId: Int
    get() = (entityStore as TransientEntityStoreImpl).getEntityTypeId(entityType)

/** The entities of an iterable of the store as a query of [entityType]. */
fun <T : XdEntity> EntityIterable.asQuery(entityType: XdEntityType<T>): XdQuery<T> = asXdQuery(entityType)

/**
 * The value cached under [key] in the current transaction, computed by [compute] the first time; without a
 * transaction it is computed each time.
 */
@Suppress("UNCHECKED_CAST")
fun <T> getCachedValue(key: Any, compute: () -> T): T {
    val session = TransientStoreContainer.store.threadSession ?: return compute()
    val cacheKey = CachedValueKey(key)
    if (session.getUserObject(cacheKey) == null) {
        session.setUserObject(cacheKey, CachedValue(compute()))
    }
    return (session.getUserObject(cacheKey) as CachedValue<T>).value
}

private data class CachedValueKey(val key: Any)

private class CachedValue<T>(val value: T)

/** The in-memory store seen as the persistent store under the transient one. */
class PersistentEntityStoreView internal constructor() {
    private val store: TransientEntityStoreImpl get() = TransientStoreContainer.store as TransientEntityStoreImpl

    class EnvironmentConfig {
        /** The in-memory store is always writable. */
        val envIsReadonly: Boolean = false
    }

    class Environment {
        val environmentConfig = EnvironmentConfig()
    }

    val environment = Environment()

    /** The persistent side of the current thread's session, or null when the thread has none. */
    val currentTransaction: PersistentStoreTransaction?
        get() = store.threadSession?.let { PersistentStoreTransaction(it) }

    /** The persistent side of the current thread's session; fails when the thread has none. */
    val andCheckCurrentTransaction: PersistentStoreTransaction
        get() = currentTransaction ?: throw IllegalStateException("There is no transaction in the current thread")

    fun getEntityType(entityTypeId: Int): String = store.getEntityType(entityTypeId)

    fun getLinkId(transaction: PersistentStoreTransaction, linkName: String, allowCreate: Boolean): Int =
        store.getLinkId(linkName, allowCreate)
}

val persistentEntityStore = PersistentEntityStoreView()
