/*
 * Deferred call that looks up the implementing class for the given entity type.
 */
package jetbrains.youtrack.scripts.wrappers

internal class PersistentEntityWrapperCompanionInvokeConstructorClosure(val entityType: String) : () -> Any {
    override fun invoke(): Any {
        return PersistentEntityWrapper.getImplementingClass(entityType)
    }
}
