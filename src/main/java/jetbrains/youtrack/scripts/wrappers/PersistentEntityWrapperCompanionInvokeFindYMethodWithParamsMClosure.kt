/*
 * Formats type names as a space-separated list in parentheses, for example "(String Int)".
 */
package jetbrains.youtrack.scripts.wrappers

internal object PersistentEntityWrapperCompanionInvokeFindYMethodWithParamsMClosure : (Iterable<String>) -> CharSequence {
    override fun invoke(types: Iterable<String>) = "(${types.joinToString(" ")})"
}
