/*
 * Zip entry predicate that rejects entries under a top-level __MACOSX/ folder, matched ignoring
 * case.
 */
package jetbrains.youtrack.scripts.refactoring

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal object RefactoringHubWidgetsToAppWidgetsMigrationMoveHubWidgetFilesToAppClosure1x2 : (ZipArchiveEntry) -> Boolean by { !it.name.startsWith("__MACOSX/", true) }
