package jetbrains.youtrack.scripts.persistent

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal object XdScriptPackageCompanionUpdateClosure : (ZipArchiveEntry) -> Boolean {

    // Skips metadata entries that macOS adds to archives
    override fun invoke(entry: ZipArchiveEntry): Boolean {
        // The prefix test is case-sensitive. Every other entry is kept.
        return !entry.name.startsWith("__MACOSX/")
    }
}
