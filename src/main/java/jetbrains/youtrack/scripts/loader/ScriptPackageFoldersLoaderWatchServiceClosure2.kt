/*
 * Each invocation opens a new watch service on the default file system.
 */
package jetbrains.youtrack.scripts.loader

import java.nio.file.FileSystems
import java.nio.file.WatchService

internal object ScriptPackageFoldersLoaderWatchServiceClosure2 : () -> WatchService {
    override fun invoke(): WatchService = FileSystems.getDefault().newWatchService()
}
