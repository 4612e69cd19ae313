/*
 * Fix offering a description, an apply action and a per-user access check.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.youtrack.core.persistent.user.XdUser

interface QuickFix {
    val description: String
    fun apply()
    fun isAccessible(user: XdUser): Boolean
}
