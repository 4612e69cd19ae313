// Stand-in for the Xodus persistent transaction: the flushed side of the current session of the in-memory store.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.env.Transaction

class PersistentStoreTransaction(val session: TransientStoreSession) {
    /** The environment transaction; its user objects live as long as the session. */
    val environmentTransaction: Transaction = Transaction(session)
}
