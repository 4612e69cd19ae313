/*
 * Contract for a named, prioritized diagnostics section rendered as text lines.
 */
package jetbrains.youtrack.scripts.metrics.diagnostics

interface ScriptDiagnosticsProvider {
    val name: String
    val priority: Int
    fun printDiagnostics(): List<String>
}
