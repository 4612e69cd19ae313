/*
 * Base for checker problems. Each instance gets a random id, and the fixes it offers are filtered
 * by what the logged-in user may access.
 */
package jetbrains.youtrack.scripts.checker.problem

import java.util.UUID
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix

abstract class ValidationProblem {

    val id: String = UUID.randomUUID().toString()

    open val quickFixes: Iterable<QuickFix> = emptyList()

    abstract val problemKey: String

    abstract val message: String

    /**
     * Computed anew on each read, so it follows whoever is logged in at that moment; canBeFixed
     * depends on it.
     */
    val permittedFixes: List<QuickFix>
        get() = quickFixes.filter { it.isAccessible(loggedInUser ) }

    val canBeFixed: Boolean
        get() = permittedFixes.isNotEmpty()

    abstract val global: Boolean
}
