/*
 * Lazily builds the error message that names a zip entry that could not be parsed.
 */
package jetbrains.youtrack.scripts.persistent

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal class XdScriptPackageCompanionUpdateClosure2x1(private val entry: ZipArchiveEntry) : () -> String {

    override fun invoke() = "Cannot parse ${entry.name}"

}
