/*
 * Supplies a fixed, never-null message that scripts are skipped in read-only mode.
 */
package jetbrains.youtrack.scripts.loader

internal object ScriptsLoadersChangedClosure : () -> String? {
    override fun invoke(): String? = "Scripts will not be loaded as the environment is in read-only mode"
}
