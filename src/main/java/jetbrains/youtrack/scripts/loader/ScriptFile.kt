/*
 * Wraps a resource URL as a named ScriptSource that exposes the resource's content stream and a
 * modification time. The time comes from the file itself or, for an entry inside a jar, from the
 * jar file. It is looked up on the first read of updated and cached in modificationTimestamp. A
 * failed lookup yields 0, so the next read tries again.
 */
package jetbrains.youtrack.scripts.loader

import mu.KLogging
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URISyntaxException
import java.net.URL

class ScriptFile(override val name: String, private val resource: URL) : ScriptSource {
    /**
     * 0 means no time has been found yet. Once it is nonzero, it is never refreshed.
     */
    private var modificationTimestamp = 0L

    override val updated: Long
        get() {
            fun findLastModified(): Long {
                val filePath = resource.file
                if (filePath != null && filePath.isNotEmpty()) {
                    val separatorIndex = filePath.indexOf(SEPARATOR)
                    if (separatorIndex == -1) {
                        try {
                            return File(resource.toURI()).lastModified()
                        } catch (e: Exception) {
                            logger.warn(e) { "Exception retrieving lastModified time for $resource" }
                        }
                    } else {
                        try {
                            // For the path "file:/lib/s.jar!/a.js", the text before ".jar!" plus
                            // ".jar" gives "file:/lib/s.jar", and that jar's time is returned.
                            return File(URL(filePath.substringBefore(SEPARATOR) + ".jar").toURI()).lastModified()
                        } catch (e: IOException) {
                            logger.warn(e) { "Exception retrieving lastModified time for $resource" }
                        } catch (e: URISyntaxException) {
                            logger.warn(e) { "Exception retrieving lastModified time for $resource" }
                        }
                    }
                } else {
                    logger.warn { "Resource $resource does not represent a file" }
                }
                return 0L
            }

            if (modificationTimestamp == 0L) {
                modificationTimestamp = findLastModified()
            }
            return modificationTimestamp
        }

    @get:Throws(IOException::class)
    override val body: InputStream
        get() = resource.content as InputStream

    companion object : KLogging() {
        private const val SEPARATOR = ".jar!"
    }
}
