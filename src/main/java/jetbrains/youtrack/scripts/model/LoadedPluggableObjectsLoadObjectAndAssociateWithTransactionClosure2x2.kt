/*
 * A no-argument function that does nothing when invoked and returns Unit.
 */
package jetbrains.youtrack.scripts.model

internal object LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionClosure2x2 : Function0<Unit> {
    override fun invoke() {}
}
