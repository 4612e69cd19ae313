// Stand-in for the host REST framework's (gaprest) collection of child resource entities: the entities linked to the
// source under the name, each wrapped into the resource class.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity

open class ChildDatabaseEntities<R, C>(
    private val source: R,
    private val name: String?,
    private val oppositeName: String?,
    private val type: Class<out C>?
) : Iterable<C> {
    /** The linked store entities. */
    val iterable: Iterable<Entity>
        @JvmName("linkedIterable") get() = getIterable()

    open fun getIterable(): Iterable<Entity> = XodusDatabase.linkedEntities(source as Any, name, type)

    override fun iterator(): Iterator<C> {
        val entities = iterable.iterator()
        return object : Iterator<C> {
            override fun hasNext(): Boolean = entities.hasNext()

            @Suppress("UNCHECKED_CAST")
            override fun next(): C = XodusDatabase.wrap(type as Class<Any>, entities.next()) as C
        }
    }
}
