/*
 * Migration that deletes two script packages looked up by name, then marks itself applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

class RefactoringRemoveImportPackage() : XdRefactoring() {
    override fun getName(): String = "Remove import package 3"
    override fun apply() {
        var xsp = XdScriptPackage.find("jetbrains/youtrack/imports/jira")
        // The ?. call skips deletion when no package has this name, so a missing package is not an
        // error.
        xsp?.delete()

        xsp = XdScriptPackage.find("@jetbrains/youtrack-scripting-api-import")
        xsp?.delete()

        markApplied()
    }
}
