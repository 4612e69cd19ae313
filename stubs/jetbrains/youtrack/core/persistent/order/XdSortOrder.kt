// Stand-in for the host server's sort orders (jetbrains.youtrack.core.persistent.order): a user's own order of
// entities, kept as the local ids of the entities in order.
package jetbrains.youtrack.core.persistent.order

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdStringProp

class XdSortOrder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSortOrder>("SortOrder", TransientStoreContainer)

    /** The local ids in order, comma separated; null when no order is set. */
    private var orderedIds: String? by xdStringProp("order")

    /** The entity type of the ordered entities, when known. */
    private var orderedType: String? by xdStringProp()

    private val localIds: List<Long>
        get() = orderedIds?.split(',')?.filter { it.isNotEmpty() }?.map { it.toLong() }.orEmpty()

    /** The entities in order. */
    var order: List<XdEntity>
        get() {
            val type = orderedType ?: return emptyList()
            val store = entityStore as TransientEntityStoreImpl
            val typeId = store.getEntityTypeId(type)
            return localIds.mapNotNull {
                try {
                    store.getEntity(PersistentEntityId(typeId, it)).toXd<XdEntity>()
                } catch (e: EntityRemovedInDatabaseException) {
                    null
                }
            }
        }
        set(value) {
            orderedType = value.firstOrNull()?.entity?.type ?: orderedType
            orderedIds = value.joinToString(",") { it.entity.id.localId.toString() }
        }

    private val entityStore get() = XdSortOrder.entityStore

    /**
     * Moves the entity with local id [moved] right after the one with [leading] (to the top when null). Until an
     * order is set the entities are in [defaultOrder].
     */
    fun move(moved: Long, leading: Long?, defaultOrder: List<Long>) {
        val ids = (localIds.ifEmpty { defaultOrder }).toMutableList()
        ids.remove(moved)
        val index = if (leading == null) 0 else ids.indexOf(leading) + 1
        ids.add(index.coerceIn(0, ids.size), moved)
        orderedIds = ids.joinToString(",")
    }

    /** Drops the order: the entities are back in their default order. */
    fun resetOrder() {
        orderedIds = null
    }
}
