/*
 * Abstract package file with a name, an update time and a stream body. bodyAsString reads the body
 * once as UTF-8 and caches the text.
 */
package jetbrains.youtrack.scripts.loader

import java.io.InputStream

/**
 * Representation of the file in the package
 */
abstract class PackageEntry(
    val name: String
) {
    abstract val updated: Long
    abstract val body: InputStream
    open val bodyAsString: String by lazy {
        body.reader(Charsets.UTF_8).use { it.readText() }
    }
}

fun PackageEntry?.asSet(): Set<PackageEntry> = if (this == null) emptySet<PackageEntry>() else setOf(this)
