// Stand-in for Xodus DNQ's runtime helpers (the maker's library): the store, the current session and the model metadata.
package jetbrains.teamsys.dnq.runtime.util

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.ModelMetaData

object DnqUtils {
    @JvmStatic
    fun getTransientStore(): TransientEntityStore = TransientEntityStoreImpl.instance

    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession = getTransientStore().session

    @JvmStatic
    fun getModelMetaData(): ModelMetaData = getTransientStore().modelMetaData

    /** Whether the entity is of the type or of a type below it. */
    @JvmStatic
    fun _instanceOf(entity: Entity?, entityType: String): Boolean {
        var type: String? = entity?.type ?: return false
        while (type != null) {
            if (type == entityType) return true
            type = getModelMetaData().getEntityMetaData(type)?.superType
        }
        return false
    }

    @JvmStatic
    fun cast(entity: Entity?, entityType: String): Entity? =
        entity?.also { require(_instanceOf(it, entityType)) { "${it.type} is not $entityType" } }
}
