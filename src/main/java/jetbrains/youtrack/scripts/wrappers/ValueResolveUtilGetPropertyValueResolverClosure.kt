/*
 * Zero-argument function that builds, only when invoked, a message string naming the entityType
 * given to its constructor.
 */
package jetbrains.youtrack.scripts.wrappers

internal class ValueResolveUtilGetPropertyValueResolverClosure(val entityType: String) : (() -> Any?) {
    override fun invoke(): Any? = "Attempt to call getPropertyValueResolver() for entityType [$entityType]"
}
