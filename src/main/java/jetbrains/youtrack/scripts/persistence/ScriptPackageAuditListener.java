/*
 * Writes audit lines when script package entities are created, renamed or removed. Each line goes
 * to the "security" log when a current user is present, and otherwise to this class's log at info
 * level.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptPackageAuditListener extends EntityAdapter<Entity> {

  private final static Log securityLog = LogFactory.getLog("security");
  protected static Log log = LogFactory.getLog(ScriptPackageAuditListener.class);

  @Override
  public void addedSync(Entity added) {
    // "autoAttach" is unboxed directly. When it is true the message reads, for example, "New
    // autoAttached script package [p] created".
    log("New" +
          (((Boolean) PrimitiveAssociationSemantics.get(added, "autoAttach", Boolean.class, null)) ? " autoAttached" : "") +
          " script package ["  + (String) PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] created"
    );
  }

  @Override
  public void updatedSync(Entity old, Entity current) {
    // Only a change of "name" is logged. Other updates produce no audit line.
    if (EntityOperations.hasChanges(((TransientEntity) old), "name")) {
      log("Script package [" + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null)
              + "]  renamed to [" + (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null)
              + "] by " + AssociationSemantics.getToOne(current, "updatedBy")
      );
    }
  }

  @Override
  public void removedSyncAfterConstraints(Entity removed) {
    log("Script package [" + (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "] removed");
  }

  private void log(String message) {
    // The security log receives every message regardless of its own level check, while the
    // fallback log first checks that info is enabled.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()) {
      securityLog.info(message);
    } else if (log.isInfoEnabled()) {
      log.info(message);
    }
  }
}
