// Stand-in for the host server's store helpers (jetbrains.youtrack.dnq): the change multiplexer of the store.
package jetbrains.youtrack.dnq

import jetbrains.exodus.database.ITransientChangesMultiplexer
import jetbrains.youtrack.core.TransientStoreContainer

fun getTransientChangesMultiplexer(): ITransientChangesMultiplexer = TransientStoreContainer.store.changesMultiplexer
