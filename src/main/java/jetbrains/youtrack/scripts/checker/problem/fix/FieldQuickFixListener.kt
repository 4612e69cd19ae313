/*
 * Callback that receives the project custom field a field quick fix changed.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

interface FieldQuickFixListener {
    fun fieldFixed(projectCustomField: XdProjectCustomField)
}
