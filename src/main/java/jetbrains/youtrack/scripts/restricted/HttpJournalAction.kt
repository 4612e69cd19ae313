package jetbrains.youtrack.scripts.restricted

/**
 * Kind of an entry in the HTTP journal of a script: a request the script sent, or the response to it.
 * The name is written as the entry category and read back by [HttpJournalEntryHeader.parse].
 */
enum class HttpJournalAction {
    OUTGOING_REQUEST,
    RESPONSE_ON_OUTGOING_REQUEST;

    companion object {
        fun fromString(str: String): HttpJournalAction = valueOf(str.trim())
    }
}
