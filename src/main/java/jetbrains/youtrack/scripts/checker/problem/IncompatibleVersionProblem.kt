/*
 * Reports a mismatch between the current and required version. It is marked global, and its key
 * and message both embed the two version strings.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer

class IncompatibleVersionProblem(val actual: String, val required: String) : ValidationProblem() {
  override val problemKey: String
    get() = "version_${actual}_vs_${required}"
  override val message: String
    get() = localizer.localizedMsg("IncompatibleVersionProblem.Current_version_is_{0}_while_required_is_{1}",
        actual,
        required)
  override val global: Boolean
    get() = true

}
