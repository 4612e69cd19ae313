// Stand-in for the host server's core (jetbrains.youtrack.core): the store container of the host's entities,
// the transaction helpers on the current thread's session, the hosting flag, the logic exception and the mime types.
package jetbrains.youtrack.core

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.store.container.StoreContainer
import java.net.URLConnection

/** The store of the host's entities: the store of the process, made on first use when the start made none. */
object TransientStoreContainer : StoreContainer {
    override val store: TransientEntityStore
        get() = existingStore() ?: synchronized(this) { existingStore() ?: TransientEntityStoreImpl() }

    private fun existingStore(): TransientEntityStoreImpl? = try {
        TransientEntityStoreImpl.instance
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
}

/** Runs [block] in the session of the current thread, or in a new one that is committed (dropped if [readonly]) at the end. */
fun <T> transactional(readonly: Boolean = false, block: (TransientStoreSession) -> T): T =
    TransientStoreContainer.store.transactional(readonly = readonly, block = block)

/** Flushes the changes of the current thread's session; the session stays open. */
fun flush() = TransientStoreContainer.store.session.flush()

/** Drops the changes of the current thread's session that are not flushed yet. */
fun revert() = TransientStoreContainer.store.session.revert()

/** Whether the server runs as a hosted (cloud) service; a stand-alone server is not. */
fun isYoutrackHosted(): Boolean = System.getProperty("jetbrains.youtrack.hosted")?.toBoolean() ?: false

/** A failure of the business logic whose message is meant for the user. */
open class LogicException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

object MimeTypeConverter {
    private val extraTypes = mapOf(
        "js" to "application/javascript", "mjs" to "application/javascript", "json" to "application/json",
        "svg" to "image/svg+xml", "css" to "text/css", "html" to "text/html", "htm" to "text/html",
        "ico" to "image/x-icon", "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf",
        "map" to "application/json", "md" to "text/markdown", "txt" to "text/plain"
    )

    /** The mime type of a file by its name; application/octet-stream when unknown. */
    fun calculateMimeType(fileName: String): String =
        extraTypes[fileName.substringAfterLast('.', "").lowercase()]
            ?: URLConnection.guessContentTypeFromName(fileName)
            ?: "application/octet-stream"
}
