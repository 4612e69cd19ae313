/*
 * Package entry whose content is held in memory as a string.
 */
package jetbrains.youtrack.scripts.loader

import java.io.ByteArrayInputStream
import java.io.InputStream

import kotlin.text.Charsets

class InMemoryPackageEntry(
        name: String,
        override val updated: Long,
        override val bodyAsString: String) : PackageEntry(name) {

    /**
     * Each read builds a new stream of UTF-8 bytes, so every caller reads from the start.
     */
    override val body: InputStream get() {
        return ByteArrayInputStream(bodyAsString.toByteArray(Charsets.UTF_8))
    }
}
