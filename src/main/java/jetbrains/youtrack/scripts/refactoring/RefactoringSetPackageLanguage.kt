/*
 * Migration that sets the language of every script package to JS, whatever it was before, then
 * marks itself applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdPackageLanguage
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.query.asSequence

class RefactoringSetPackageLanguage() : XdRefactoring() {
    override fun getName(): String = "Set package language (to JS)"
    override fun apply() {
        // asSequence iterates the query lazily instead of collecting it into a list first.
        XdScriptPackage.all().asSequence().forEach {
            it.language = XdPackageLanguage.JS
        }
        markApplied()
    }
}
