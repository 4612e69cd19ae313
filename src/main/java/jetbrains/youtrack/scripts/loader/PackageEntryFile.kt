/*
 * Wraps a package resource located by URL, reporting its modification time and opening its
 * contents. The time is looked up lazily on first read of updated and then cached; resources
 * inside a jar use the jar file's own time, and a failed lookup yields 0.
 */
package jetbrains.youtrack.scripts.loader

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URISyntaxException
import java.net.URL
import mu.KLogging

class PackageEntryFile(
    name: String,
    val resource: URL
) : PackageEntry(name) {
    companion object : KLogging() {
        private const val SEPARATOR = ".jar!"

        private fun findLastModified(entry: PackageEntryFile): Long {
            val filePath = entry.resource.file
            if (!filePath.isNullOrEmpty()) {
                // For a jar URL, the file part contains the outer jar path, so this separator
                // chooses between the two lookups.
                val separatorIndex = filePath.indexOf(SEPARATOR)
                return if (separatorIndex == -1) {
                    try {
                        File(entry.resource.toURI()).lastModified()
                    } catch (e: Exception) {
                        logger.warn(e) { "Exception retrieving lastModified time for ${entry.resource}" }
                        0L
                    }
                } else {
                    return try {
                        // E.g. file part "file:/lib/a.jar!/x.js" becomes "file:/lib/a.jar", whose
                        // file time stands for every entry inside it.
                        File(URL(filePath.substringBefore(SEPARATOR) + ".jar").toURI()).lastModified()
                    } catch (e: IOException) {
                        logger.warn(e) { "Exception retrieving lastModified time for ${entry.resource}" }
                        0L
                    } catch (e: URISyntaxException) {
                        logger.warn(e) { "Exception retrieving lastModified time for ${entry.resource}" }
                        0L
                    }
                }
            }

            logger.warn { "Resource ${entry.resource} does not represent a file" }
            return 0
        }
    }

    private var modificationTimestamp: Long = 0

    override val updated: Long
        get() {
            // Zero means unknown, so a lookup that returned 0 is retried on every read.
            if (modificationTimestamp == 0L) {
                modificationTimestamp = findLastModified(this)
            }
            return modificationTimestamp
        }

    override val body: InputStream
        @Throws(IOException::class)
        get() = resource.content as InputStream
}
