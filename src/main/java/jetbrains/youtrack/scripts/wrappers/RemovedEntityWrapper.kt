/*
 * Exposes an entity to scripts as a read-only entity built from its persistent snapshot. The
 * snapshot is selected by the current thread session's change tracker and wrapped before the
 * superclass receives it.
 */
package jetbrains.youtrack.scripts.wrappers

import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntityImpl

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory

class RemovedEntityWrapper : PersistentEntityWrapper {
  constructor(iterableWrapperFactory: IterableWrapperFactory, entity: TransientEntity) : super(iterableWrapperFactory, readonlyOf(entity)) {
  }

  companion object {
    private fun readonlyOf(entity: TransientEntity): TransientEntity {
      val persistentEntity = entity.persistentEntity
      // The !! throws if no session is bound to the calling thread, so construction requires an
      // open session there.
      val threadSession: TransientStoreSession = entity.store.threadSession!!
      val snapshot = persistentEntity.getSnapshot(threadSession.transientChangesTracker.snapshot)
      // The read-only entity shares the original store but is backed by the snapshot.
      return ReadonlyTransientEntityImpl(snapshot as PersistentEntity, entity.store)
    }
  }
}
