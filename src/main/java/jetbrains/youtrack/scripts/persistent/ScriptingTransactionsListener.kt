/*
 * Spring listener on transient store sessions that removes scripting temp files when a session
 * ends. The cleanup runs both after a successful flush and after a constraint failure. The hook
 * that runs before constraints does nothing.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.scripts.model.ScriptingContextHolder

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("scriptingTransactionsListener")
class ScriptingTransactionsListener : TransientStoreSessionListener {
    /**
     * Injected by Spring and must be set before any session callback arrives.
     */
    @Autowired
    lateinit var scriptingContextHolder: ScriptingContextHolder

    /**
     * Runs on the failure path, so temp files are removed even when the flush is rejected.
     */
    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {
        scriptingContextHolder.cleanTempFiles()
    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
    }

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        scriptingContextHolder.cleanTempFiles()
    }
}
