/*
 * Builds and reads the first line of an HTTP journal entry. toString renders the action, the
 * upper-cased method, the URL and an optional body hash. parse recovers those fields plus a
 * timestamp from a logged line and strips the scheme, host and port from the URL.
 */
package jetbrains.youtrack.scripts.restricted

import java.net.URL
import java.util.Locale
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

data class HttpJournalEntryHeader(
    val action: HttpJournalAction,
    val method: String? = null,
    val url: String,
    val bodyHash: String?,
) {

    var scriptFullName: String? = null

    override fun toString(): String {
        val methodStr = method?.uppercase(Locale.ROOT) ?: ""
        val bodyHashStr = bodyHash?.let { " requestBodyHash:$it" } ?: ""
        return "$action: $methodStr $url$bodyHashStr"
    }

    companion object {

        private val FORMATTER: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yy HH:mm:ss,SSS")
        private const val PREFIX = "+-+!+-+ "
        private const val BODY_HASH_PREFIX = " requestBodyHash:"

        /**
         * Returns null unless the line starts with the marker. Otherwise it expects a date, a
         * bracketed part, then "action: METHOD url". Two spaces after the colon mean there is no
         * method, which matches what toString writes for a null method.
         */
        fun parse(str: String): HttpJournalEntryInfo? {
            if(!str.startsWith(PREFIX))
                return null

            val dateText = str.substringAfter(PREFIX).substringBefore("[").trim()
            val datetime = FORMATTER.parseDateTime(dateText)
            val afterCategory = str.substringAfter("] ")
            val categoryText = afterCategory.substringBefore(":")
            val action = HttpJournalAction.fromString(categoryText)
            val afterAction = afterCategory.substringAfter(":")
            val (method, url) = if (afterAction.startsWith("  ")) {
                null to afterAction.trim().substringBefore(BODY_HASH_PREFIX)
            } else {
                afterAction.trim().let {
                    it.substringBefore(" ") to it.substringAfter(" ").substringBefore(BODY_HASH_PREFIX)
                }
            }
            // The hash is taken after the last hash marker, so an empty or blank remainder means
            // there is no hash.
            val bodyHash = afterAction.substringAfterLast(BODY_HASH_PREFIX, "")
                .takeIf {
                    it.isNotBlank()
                }?.trim()

            return HttpJournalEntryInfo(datetime, HttpJournalEntryHeader(action, method, modifyUrl(url), bodyHash))
        }

        private fun modifyUrl(url: String): String {
            val u = URL(url)
            return url.substringAfter("${u.protocol}://${u.host}:${u.port}").substringAfter("${u.protocol}://${u.host}")
        }
    }

}
