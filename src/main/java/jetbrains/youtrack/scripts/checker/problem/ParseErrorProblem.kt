/*
 * Turns a parse exception into a global problem keyed by its message, or by a fixed text when the
 * exception has none.
 */
package jetbrains.youtrack.scripts.checker.problem

class ParseErrorProblem(val e: Exception) : ValidationProblem() {

    override val message: String
        get() = e.message ?: "Unspecified parse error"

    override val global: Boolean = true

    override val problemKey: String
        get() = message
}
