// Stand-in for the host server's date formats (jetbrains.charisma.date.dateFormatter): the date formats a user may choose,
// by id, with their java.text pattern.
package jetbrains.charisma.date

class DateFormatDescriptor(val id: String, val dateTimePattern: String, val datePattern: String)

class DateFormatter {
    private val formats = listOf(
        DateFormatDescriptor("iso8601", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"),
        DateFormatDescriptor("ddMMMyyyyHHmm", "dd MMM yyyy HH:mm", "dd MMM yyyy"),
        DateFormatDescriptor("MMddyyyyhhmma", "MM/dd/yyyy hh:mm a", "MM/dd/yyyy"),
        DateFormatDescriptor("ddMMyyyyHHmm", "dd.MM.yyyy HH:mm", "dd.MM.yyyy")
    ).associateBy { it.id }

    /** The format of [id]; the default one (the first) when there is none of that id. */
    fun getFormatDescriptorById(id: String?): DateFormatDescriptor = formats[id] ?: formats.getValue("ddMMMyyyyHHmm")
}

val dateFormatter = DateFormatter()
