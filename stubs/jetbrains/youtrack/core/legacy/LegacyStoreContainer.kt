// Stand-in for the host server's legacy store container: the old entities live in the same store as the others.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.store.container.StoreContainer

object LegacyStoreContainer : StoreContainer {
    override val store: TransientEntityStore get() = TransientStoreContainer.store
}
