// Stand-in for the Xodus environment transaction: the user objects of a session of the in-memory store.
package jetbrains.exodus.env

import jetbrains.exodus.database.TransientStoreSession

class Transaction(private val session: TransientStoreSession) {
    fun getUserObject(key: Any): Any? = session.getUserObject(key)

    fun setUserObject(key: Any, value: Any) = session.setUserObject(key, value)
}
