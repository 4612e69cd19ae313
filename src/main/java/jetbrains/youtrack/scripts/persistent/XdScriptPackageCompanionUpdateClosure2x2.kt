/*
 * Lazily builds the message for an unrecognized workflow archive entry, with the entry name shown
 * in brackets.
 */
package jetbrains.youtrack.scripts.persistent

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal class XdScriptPackageCompanionUpdateClosure2x2(private val entry: ZipArchiveEntry) : () -> String {

    override fun invoke(): String {
        return "Unknown file in workflow [${entry.name}]"
    }

}
