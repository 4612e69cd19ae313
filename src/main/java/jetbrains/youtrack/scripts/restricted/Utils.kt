/*
 * Helpers shared by the script code. The date pattern and time zone come from the logged-in user,
 * falling back to application defaults when there is no user or setting. ZIP entries are written
 * from strings or streams, and URIs are percent-decoded into readable text.
 */
package jetbrains.youtrack.scripts.restricted

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import jetbrains.charisma.date.dateFormatter
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.api.user.GeneralUserProfile
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.io.IOUtils

fun getDefaultDateFormat(): String? {
    val userProfile = getCurrentUserProfile()
    // Order of preference is the user's profile format, then the application default.
    val formatId = userProfile?.dateFieldFormat ?: xdApplicationMetaData.defaultDateFieldFormat ?: ""

    return dateFormatter.getFormatDescriptorById(formatId).dateTimePattern
}

/**
 * Falls back from the user's zone id to the application default and then to UTC, so a non-null id
 * is always returned.
 */
fun getDefaultTimeZoneId(): String {
    val userProfile = getCurrentUserProfile()
    val userValue = userProfile?.timeZone?.toTimeZone()?.id
    if (userValue != null) return userValue

    val globalValue = xdApplicationMetaData.defaultTimeZoneId
    if (globalValue != null) return globalValue

    return "UTC"
}

/**
 * Null when nobody is logged in; otherwise the profile from userProfileService.
 */
private fun getCurrentUserProfile(): GeneralUserProfile? =
    loggedInUserOrNull?.let { user: XdUser -> userProfileService.getGeneralUserProfile(user) }

/**
 * Encodes to UTF-8 first so the declared entry size is the byte count, not the character count;
 * for example "é" is one char but two bytes.
 */
fun putEntry(zip: ZipArchiveOutputStream, fileName: String, content: String) {
    val bytes = content.toByteArray(StandardCharsets.UTF_8)
    putEntry(zip, fileName, bytes.size.toLong(), ByteArrayInputStream(bytes))
}

/**
 * The JvmName is needed because this extension compiles to the same JVM signature as the top-level
 * putEntry below.
 */
@JvmName("putEntryTo") fun ZipArchiveOutputStream.putEntry(fileName: String, size: Long, content: InputStream) = putEntry(this, fileName, size, content)

/**
 * Callers must pass the exact byte length of content as size. The stream is copied whole but not
 * closed here. Closing the entry lets the next putEntry start a new one.
 */
fun putEntry(zip: ZipArchiveOutputStream, fileName: String, size: Long, content: InputStream) {
    val e = ZipArchiveEntry(fileName)
    e.size = size
    zip.putArchiveEntry(e)
    IOUtils.copyLarge(content, zip)
    zip.closeArchiveEntry()
}

/**
 * Percent-decodes the whole URI string as UTF-8; URLDecoder follows form encoding, so a plus sign
 * also becomes a space.
 */
fun URI.getDecodedUrl(): String =
    URLDecoder
        .decode(this.toString(), "UTF-8")
        // decode turns escaped control characters into raw ones,
        // here we return them back to the escaped representation
        .replace("\n", "\\n").replace("\r", "\\r")
