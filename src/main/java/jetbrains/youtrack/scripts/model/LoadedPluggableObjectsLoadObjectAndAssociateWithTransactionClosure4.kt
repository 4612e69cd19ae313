/*
 * Turns an exception into message text, using the localized message first, then the plain message,
 * then a fixed fallback.
 */
package jetbrains.youtrack.scripts.model

internal object LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionClosure4 : Function1<Exception, CharSequence> {
    override fun invoke(it: Exception): CharSequence = it.localizedMessage ?: it.message ?: "Unspecified error"
}
