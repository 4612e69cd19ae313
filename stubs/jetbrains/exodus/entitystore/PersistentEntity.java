// Stand-in for the Xodus persistent entity: the committed state of an entity in the in-memory store.
package jetbrains.exodus.entitystore;

public interface PersistentEntity extends Entity {
    /** The entity as it was in the given committed snapshot. */
    Entity getSnapshot(Object snapshot);
}
