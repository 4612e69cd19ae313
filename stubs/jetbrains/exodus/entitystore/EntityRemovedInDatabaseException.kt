// Stand-in for the Xodus exception thrown on access to an entity that is no longer in the store.
package jetbrains.exodus.entitystore

class EntityRemovedInDatabaseException(val entityType: String, val entityId: EntityId?) :
    RuntimeException("Entity $entityType[$entityId] was removed")
