/*
 * Reports a required issue, given by id, that was not found; the key and message embed the id, and
 * a null id gives the key "issue_null".
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer

class NoSuchIssueProblem(val issueId: String?) : ValidationProblem() {

    override val message: String
        get() = localizer.localizedMsg("NoSuchIssueProblem.Required_issue_with_id_{0}_not_found", issueId)

    override val global: Boolean
        get() = true

    override val problemKey: String
        get() = "issue_$issueId"
}
