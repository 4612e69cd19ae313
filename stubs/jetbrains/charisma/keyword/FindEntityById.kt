// Stand-in for the host server's entity lookup (jetbrains.charisma.keyword.findEntityById): the entity of an id as the
// store writes it ("<type id>-<local id>"), or null when there is none.
package jetbrains.charisma.keyword

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId

fun findEntityById(id: String): Entity? {
    val typeId = id.substringBefore('-', "").toIntOrNull() ?: return null
    val localId = id.substringAfter('-', "").toLongOrNull() ?: return null
    return try {
        TransientEntityStoreImpl.instance.getEntity(PersistentEntityId(typeId, localId))
    } catch (e: EntityRemovedInDatabaseException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
