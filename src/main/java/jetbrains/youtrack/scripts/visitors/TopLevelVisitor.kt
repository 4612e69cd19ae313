/*
 * Marks visitors whose keys RootVisitor probes, higher priority first.
 */
package jetbrains.youtrack.scripts.visitors

interface TopLevelVisitor {
    val priority: Int
}
