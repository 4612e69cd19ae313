package jetbrains.youtrack.scripts.model

/**
 * Implementations run against the context of the pluggable object being executed.
 */
interface Action {
    /**
     * Describes logic of the action
     */
    fun action(context: AbstractObjectAwareContext)
}
