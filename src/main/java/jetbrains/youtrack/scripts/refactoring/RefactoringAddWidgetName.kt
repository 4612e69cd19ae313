/*
 * Migration that names every widget whose name is null, using its script package name and its
 * lowercased place name with underscores turned into hyphens.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class RefactoringAddWidgetName : XdRefactoring() {
    override fun apply() {
        XdWidget.all()
            .query(XdWidget::name eq null)
            .asSequence()
            .forEach {
                val pkgName = it.scriptPackage.name
                val place = it.place.name.lowercase()
                // For example, package foo with place USER_CARD gives foo-user-card.
                it.name = "$pkgName-${place.replace("_", "-")}"
            }
        markApplied()
    }
}
