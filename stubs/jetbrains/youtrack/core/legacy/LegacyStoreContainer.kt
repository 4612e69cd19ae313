// Stand-in for the host server's legacy store container: the old entities (the package.json workflows) live in a
// store of their own, apart from the store of the process; their entity types are registered for that store.
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.store.container.StoreContainer

object LegacyStoreContainer : StoreContainer {
    override val store: TransientEntityStore by lazy { TransientEntityStoreImpl(processStore = false) }
}

/** Flushes the changes of the current thread's session of the legacy store; the session stays open. */
fun flush() = LegacyStoreContainer.store.session.flush()
