package jetbrains.youtrack.scripts.wrappers

/**
 * Function object that returns a new plain Any on every call.
 */
internal object PersistentEntityWrapperDoInvokeClosure : () -> Any {
    override fun invoke() = Any()
}
