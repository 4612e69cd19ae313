/*
 * Holds a package entry read from a zip, with its stream and timestamp.
 */
package jetbrains.youtrack.scripts.loader

import java.io.InputStream

class ZipPackageEntry(name: String, override val body: InputStream, override val updated: Long) : PackageEntry(name)
