/*
 * Zip entry predicate that rejects only an entry named exactly manifest.json at the archive root.
 */
package jetbrains.youtrack.scripts.refactoring

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal object RefactoringHubWidgetsToAppWidgetsMigrationMoveHubWidgetFilesToAppClosure1x3 : (ZipArchiveEntry) -> Boolean by { it.name != "manifest.json" }
