/*
 * Writes HTTP exchanges as trace messages to a logger named after the main script, under the http
 * package. shouldWrite lets callers skip building entries when trace is off.
 */
package jetbrains.youtrack.scripts.restricted

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import mu.KLogger
import mu.NamedKLogging

class ScriptHttpJournaling(val context: AbstractScriptingContext, val commonPathPrefix: String = "", val usePort: Int? = null) {

    private val logger: KLogger

    init {
        // The name is read inside a transaction. Any "@" is removed, and a missing script gives an
        // empty logger suffix.
        val name = transactional { context.mainScript?.fullName }
        val scriptName = name?.toString()?.replace("@", "") ?: ""
        logger = NamedKLogging("${PACKAGE}.${scriptName}").logger
    }

    val shouldWrite: Boolean get() = logger.isTraceEnabled

    fun write(action: HttpJournalAction, method: String? = null, url: String, status: String, headers: String, body: String?, requestBodyHash: String?) {
        val entryHeader = HttpJournalEntryHeader(action, method, url, requestBodyHash)
        val entryBody = HttpJournalEntryContent(status, headers, body)
        // The lambda defers building the string until trace is enabled. The platform line
        // separator splits the header from the content.
        logger.trace { "${entryHeader}${SEPARATOR}${entryBody}" }
    }

    companion object {
        private const val PACKAGE = "jetbrains.youtrack.http"
        val SEPARATOR: String = System.getProperty("line.separator", "\n")
        const val BODY_ERSATZ = "body skipped"
    }

}
