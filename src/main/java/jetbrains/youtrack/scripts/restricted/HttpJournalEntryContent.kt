/*
 * Status, headers and optional body of a journal entry are joined by the journal separator, and a
 * null body is written as empty.
 */
package jetbrains.youtrack.scripts.restricted

data class HttpJournalEntryContent(
    val status: String,
    val headers: String,
    val body: String?,
) {

    override fun toString(): String {
        return listOf(status, headers, body ?: "").joinToString(ScriptHttpJournaling.SEPARATOR)
    }
}
