/*
 * Prefixes the path of each plugin resource with "widgets/", so "index.html" becomes
 * "widgets/index.html". Resources in packages whose name starts with "@jetbrains" are skipped, as
 * are settings.json and the package's light or dark icon.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdPluginResource

import kotlinx.dnq.query.asSequence

class RefactoringWidgetResourcesPath : XdRefactoring() {
    override fun apply() {
        // Predefined packages, settings and icons keep their paths
        for (res in XdPluginResource.all().asSequence()) {
            if (!res.scriptPackage.name.startsWith("@jetbrains") &&
                res.path != "settings.json" &&
                res.path != res.scriptPackage.icon &&
                res.path != res.scriptPackage.darkIcon
            ) {
                res.path = "widgets/${res.path}"
            }
        }
        markApplied()
    }
}
