// Stand-in for the host server's REST helpers (jetbrains.charisma.main): the delegate that gives a REST entity's store
// entity as its typed (Xd) entity, the store provider of the REST resources, and emptiness, size and lazy mapping of iterables.
package jetbrains.charisma.main

import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.store.container.StoreContainer
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The store entity of [owner] as its typed entity [T]. */
class EntityDelegate<T : XdEntity>(private val owner: DatabaseEntity) : ReadOnlyProperty<Any?, T> {
    val value: T get() = owner.entity.toXd()

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}

/** The store entity of [owner] as a typed entity; its type is the one of the property it is the delegate of. */
class AnyEntityDelegate(private val owner: DatabaseEntity) {
    val value: XdEntity get() = owner.entity.toXd()

    @Suppress("UNCHECKED_CAST")
    operator fun <R : XdEntity> getValue(thisRef: Any?, property: KProperty<*>): R = value as R
}

fun <T : XdEntity> DatabaseEntity.entityDelegate(): EntityDelegate<T> = EntityDelegate(this)

fun entityDelegate(owner: DatabaseEntity): AnyEntityDelegate = AnyEntityDelegate(owner)

/** The store the REST resources read and write. */
val gapStoreProvider: StoreContainer get() = TransientStoreContainer

fun <T> Iterable<T>?.isEmpty(): Boolean = this == null || !iterator().hasNext()

val <T> Iterable<T>?.isEmpty: Boolean
    @JvmName("isEmptyIterable") get() = isEmpty()

fun <T> Iterable<T>?.isNotEmpty(): Boolean = !isEmpty()

@JvmName("isNotEmptyOf")
fun isNotEmpty(iterable: Iterable<*>?): Boolean = iterable.isNotEmpty()

/** The elements of this iterable mapped by [transform] as they are iterated; nothing is mapped ahead. */
inline fun <T, R> Iterable<T>.mapLazy(crossinline transform: (T) -> R): Iterable<R> = Iterable {
    val source = iterator()
    object : Iterator<R> {
        override fun hasNext(): Boolean = source.hasNext()

        override fun next(): R = transform(source.next())
    }
}

val <T> Iterable<T>.size: Int
    @JvmName("sizeOfIterable") get() = if (this is Collection<*>) this.size else count()
