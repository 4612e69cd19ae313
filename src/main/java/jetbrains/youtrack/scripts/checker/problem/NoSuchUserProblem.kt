/*
 * Reports a script's reference to a login with no matching user and offers a quick fix that
 * registers that user.
 */
package jetbrains.youtrack.scripts.checker.problem

class NoSuchUserProblem(
    val requiredUserLogin: String
) : SimpleValidationProblem("NoSuchUserProblem.Create_User_with_Login_{0}", requiredUserLogin) {

    override val problemKey: String = "require_user_${requiredUserLogin}"

    override fun hashCode(): Int {
        return problemKey.hashCode()
    }

    override val quickFixes: List<RegisterUserQuickFix>
        get() = listOf(RegisterUserQuickFix(requiredUserLogin))

    /**
     * Equality uses only the login, which keeps it consistent with hashCode, since the key is
     * built from that same login.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? NoSuchUserProblem)?.requiredUserLogin == requiredUserLogin
    }
}
