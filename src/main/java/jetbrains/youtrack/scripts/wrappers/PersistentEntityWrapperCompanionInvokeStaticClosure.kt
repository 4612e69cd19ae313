package jetbrains.youtrack.scripts.wrappers

/**
 * Deferred call returning the implementing class for the given entity type.
 */
internal class PersistentEntityWrapperCompanionInvokeStaticClosure(private val entityType: String) : () -> Any {
    override fun invoke(): Any {
        return PersistentEntityWrapper.getImplementingClass(entityType)
    }
}
