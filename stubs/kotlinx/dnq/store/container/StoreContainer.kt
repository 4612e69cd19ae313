// Stand-in for Xodus DNQ's store container (the maker's library): where entity types find their store.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val store: TransientEntityStore
}
