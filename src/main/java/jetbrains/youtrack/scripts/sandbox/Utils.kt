package jetbrains.youtrack.scripts.sandbox

import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.internals.bufferStream
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.restricted.getDefaultDateFormat
import jetbrains.youtrack.scripts.restricted.getDefaultTimeZoneId

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object Utils {
    /** @return unix timestamp for date in specified [timestamp] in passed [formats].
     * if [formats] is not passed, default date format for YouTrack will be used.
     * When [timeZoneId] omitted default time zone for YouTrack will be used.
     */
    @PluginSandbox
    @JvmStatic
    fun toUnixTimestamp(timestamp: String, formats: Array<String>?, timeZoneId: String?): Long {
        return toDate(timestamp, formats, timeZoneId).time
    }

    /** @return unix timestamp for date with passed [timestamp] and in specified [formats] ([timeZoneId]) normalized to noon of the day in UTC.
     * if [formats] is not passed, default date format for YouTrack will be used.
     * When [timeZoneId] is omitted default time zone for YouTrack will be used.
     */
    @PluginSandbox
    @JvmStatic
    fun toDateTimestamp(timestamp: String, formats: Array<String>?, timeZoneId: String?): Long {
        // The calendar uses the same zone as the parse, so the year, month and day are those of
        // the input's zone.
        val cal = Calendar.getInstance(timeZone(timeZoneId))
        cal.time = toDate(timestamp, formats, timeZoneId)
        val year = cal.get(Calendar.YEAR)
        // Calendar months start at 0 and Joda months start at 1.
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // Normalizing to noon UTC keeps the same calendar day in any zone within 12 hours of UTC.
        // Midnight in UTC+9 would be 15:00 UTC of the previous day.
        return DateTime(year, month, day, 12, 0, 0, 0, DateTimeZone.UTC).millis
    }

    private fun toDate(timestamp: String, formats: Array<out String?>?, timeZoneId: String?): Date {
        // Formats are tried in order and the first that parses wins. Null entries are skipped.
        // parse may accept just a prefix of the text, so a shorter format placed earlier can
        // match.
        for (dateFormat in (formats ?: arrayOf(getDefaultDateFormat()))) {
            dateFormat?.let {
                try {
                    val format = timeZoneFormat(dateFormat, timeZoneId)
                    return format.parse(timestamp)
                } catch (ignore: ParseException) {
                }
            }
        }
        // An empty formats array also gets the "neither" message.
        throw when {
            formats == null -> RuntimeException("Timestamp $timestamp does not match default date format (${getDefaultDateFormat()})")
            else -> RuntimeException("Timestamp $timestamp matches neither of the formats provided (${formats.joinToString()})")
        }
    }

    private fun timeZoneFormat(pattern: String, timeZoneId: String?): SimpleDateFormat {
        return when {
            // Patterns ending in Z or X read the offset from the text itself, so the requested or
            // default zone is applied only to other patterns.
            pattern.endsWith('Z') || pattern.endsWith('X') -> SimpleDateFormat(pattern)
            else -> SimpleDateFormat(pattern).apply {
                timeZone = timeZone(timeZoneId)
            }
        }
    }

    /** formats passed [unixTimestamp] to [format] string in time zone [timeZoneId].
     * if [format] is not passed, default date format for YouTrack will be used.
     * When [timeZoneId] is omitted default time zone for YouTrack will be used.
     */
    @PluginSandbox
    @JvmStatic
    fun formatTimestamp(unixTimestamp: Long, format: String?, timeZoneId: String?): String {
        val result = SimpleDateFormat(format ?: getDefaultDateFormat())
        result.timeZone = timeZone(timeZoneId)
        return result.format(unixTimestamp)
    }

    private fun timeZone(timeZoneId: String?): TimeZone {
        return TimeZone.getTimeZone(timeZoneId ?: getDefaultTimeZoneId())
    }

    /** @return string representation of all bytes available in input stream */
    @PluginSandbox
    @JvmStatic
    fun readString(inputStream: InputStream, encoding: String = Charsets.UTF_8.displayName()) : String {
        val result = IOUtils.toString(inputStream, encoding)
        try {
            // Resetting lets the stream be read again. If the stream has no mark support, the
            // IOException is ignored and the stream stays consumed.
            inputStream.reset()
        } catch (ingore: IOException) {
        }
        return result
    }

    /** @returns the Levenshtein distance between the two Strings. The distance is the number of changes needed to change one String into another. */
    @PluginSandbox
    @JvmOverloads
    @JvmStatic
    fun getLevenshteinDistance(s1: String, s2: String): Int {
        return StringUtils.getLevenshteinDistance(s1, s2)
    }

    /** buffers passed input stream within the current scripting context. */
    @PluginSandbox
    @JvmStatic
    fun bufferStream(inputStream: InputStream): InputStream {
        return bufferStream(inputStream, scriptingContextHolder.get())
    }

    /**
     * Calculates the md5 hash digest of the given string.
     */
    @PluginSandbox
    @JvmStatic
    fun md5(s: String): String {
        return DigestUtils.md5Hex(s)
    }
}
