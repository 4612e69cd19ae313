/*
 * Migration that, for each script package whose name carries the workflow prefix, copies
 * isPredefinedUnmodified into allowAutoUpdate, then marks itself applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.query.toList

open class RefactoringRecalculateAllowAutoUpdate() : XdRefactoring() {
    override fun getName(): String = "Recalculate allowAutoUpdate"
    override fun apply() {
        XdScriptPackage.all().toList().forEach {
            if (it.name.startsWith("@jetbrains/youtrack-workflow-")) {
                it.allowAutoUpdate = it.isPredefinedUnmodified
                // Flushes once per changed package rather than once at the end.
                flush()
            }
        }
        markApplied()
    }
}
