/*
 * Zip entry predicate that keeps files and rejects directory entries.
 */
package jetbrains.youtrack.scripts.refactoring

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal object RefactoringHubWidgetsToAppWidgetsMigrationMoveHubWidgetFilesToAppClosure1x1 : (ZipArchiveEntry) -> Boolean by { !it.isDirectory }
