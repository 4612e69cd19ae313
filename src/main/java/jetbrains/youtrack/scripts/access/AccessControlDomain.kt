/*
 * Enumerates four access-control domains: evaluation, workflow, import and event.
 */
package jetbrains.youtrack.scripts.access

enum class AccessControlDomain {
    EVALUATION,
    WORKFLOW,
    IMPORT,
    EVENT
}
