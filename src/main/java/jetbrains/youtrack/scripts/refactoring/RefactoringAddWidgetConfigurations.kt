/*
 * Migration that runs initProjectAttachments once on every stored widget, without filtering by
 * place or existing state, then marks itself applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.initProjectAttachments
import kotlinx.dnq.query.asSequence

class RefactoringAddWidgetConfigurations : XdRefactoring() {
    override fun apply() {
        XdWidget.all().asSequence().forEach { widget ->
            widget.initProjectAttachments()
        }
        markApplied()
    }
}
