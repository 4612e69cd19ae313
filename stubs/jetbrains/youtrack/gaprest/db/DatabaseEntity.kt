// Stand-in for the host REST framework's (gaprest) resource entity bound to a store entity: its delegated properties
// read and write that entity; the access hooks the module overrides decide what a user may read and change.
package jetbrains.youtrack.gaprest.db

import javax.ws.rs.ForbiddenException
import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.GapDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

abstract class DatabaseEntity : Entity() {
    private var boundEntity: TransientEntity? = null

    /** The store entity; fails for an instance read from a request body. */
    val entity: TransientEntity
        get() = boundEntity ?: throw IllegalStateException("${javaClass.simpleName} is not bound to a store entity")

    internal fun bind(entity: jetbrains.exodus.entitystore.Entity) {
        boundEntity = entity as TransientEntity
    }

    override val isDetached: Boolean get() = boundEntity == null

    open val xdEntity: XdEntity get() = entity.toXd()

    override val id: String get() = boundEntity?.toIdString() ?: super.id

    /** By default the host's security of the entity decides. */
    override fun isAccessible(): Boolean = security.isAccessible(xdEntity, Operation.READ)

    open fun canUpdate(): Boolean = security.isAccessible(xdEntity, Operation.UPDATE)

    open fun assertUpdateAccess() {
        if (!canUpdate()) throw ForbiddenException("You have no permission to update ${javaClass.simpleName} ${id}")
    }

    fun canAccess(): Boolean = isAccessible()

    /** A long text property (kept as a blob). */
    fun doCreateTextWrapper(): GapDelegate<String?> = text()

    /** A property kept by the delegate [factory] makes. */
    fun <T> doCreateNullableDelegate(factory: () -> Delegate<*, T>): GapDelegate<T?> = nullableDelegate(factory)

    override fun equals(other: Any?): Boolean =
        other is DatabaseEntity && !isDetached && !other.isDetached && other.entity == entity

    override fun hashCode(): Int = boundEntity?.hashCode() ?: System.identityHashCode(this)
}
