/*
 * Produces an access message for a script, a user and a requested operation.
 */
package jetbrains.youtrack.scripts.persistence;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

public interface PackageAccessController {

    String getAccessMessage(Entity script, Entity currentUser, Operation operation);
}
