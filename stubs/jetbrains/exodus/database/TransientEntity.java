// Stand-in for the Xodus DNQ transient entity: an entity seen through the current thread's session
// (see com.jetbrains.teamsys.dnq.database.TransientEntityImpl).
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;

public interface TransientEntity extends Entity {
    TransientEntityStore getStore();

    PersistentEntity getPersistentEntity();

    boolean isNew();

    boolean isRemoved();

    boolean isReadonly();

    boolean hasChanges();

    boolean hasChanges(String property);

    EntityIterable getAddedLinks(String name);

    EntityIterable getRemovedLinks(String name);
}
