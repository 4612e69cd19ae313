/*
 * Pairs a parsed journal entry header with its logged timestamp.
 */
package jetbrains.youtrack.scripts.restricted

import org.joda.time.DateTime

data class HttpJournalEntryInfo(
    val time: DateTime,
    val header: HttpJournalEntryHeader,
)
