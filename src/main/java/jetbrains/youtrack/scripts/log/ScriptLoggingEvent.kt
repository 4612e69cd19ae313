/*
 * Wraps a cached Log4j event with its script id and ordinal, and renders it as one display line.
 */
package jetbrains.youtrack.scripts.log

import java.text.SimpleDateFormat
import org.apache.commons.lang3.StringUtils
import org.apache.logging.log4j.core.LogEvent

class ScriptLoggingEvent(
    val scriptId: String,
    val loggingEvent: LogEvent,
    val ordinal: Int
) {
    val timestamp: Long
        get() = loggingEvent.timeMillis

    val stackTrace: Array<StackTraceElement>?
        get() = loggingEvent.thrown?.stackTrace

    companion object {
        val DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy HH:mm:ss,SSSX")
    }

    fun toLogLine(): String {
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
        val date = synchronized(DATE_FORMAT) { DATE_FORMAT.format(timestamp) }
        val level = loggingEvent.level.name().rightPad(5)
        // Keeps only the text after the last slash. A scriptId of "app/rules/notify" becomes
        // "notify.js", padded to 15 characters.
        val scriptId = this.scriptId.substringAfterLast("/").plus(".js").rightPad(15)
        val user = (loggingEvent.contextData.getValue("username") as String?)?.rightPad(20) ?: ""
        return "$date $level [$scriptId] [$user] ${loggingEvent.message}"
    }

    private fun String.rightPad(length: Int): String = StringUtils.rightPad(this, length)
}
