/*
 * Reports a required project name with no matching project, using a fixed message key and a
 * per-name problem key.
 */
package jetbrains.youtrack.scripts.checker.problem

class NoSuchProjectProblem(val requiredProjectName: String) : SimpleValidationProblem(
        "NoSuchProjectProblem.Required_Project_with_Name_{0}_not_found", requiredProjectName) {
    override val problemKey: String
        get() = "require_project_$requiredProjectName"
}
