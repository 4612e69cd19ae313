// Stand-in for the Xodus entity id: the type id and the local id of an entity in the in-memory store.
package jetbrains.exodus.entitystore;

public interface EntityId extends Comparable<EntityId> {
    int getTypeId();

    long getLocalId();
}
