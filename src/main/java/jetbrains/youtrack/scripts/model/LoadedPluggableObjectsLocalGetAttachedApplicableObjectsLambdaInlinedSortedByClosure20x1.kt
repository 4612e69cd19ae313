/*
 * Orders elements by the updated value of the project usage container that each one is cast to;
 * elements of other types make compare throw.
 */
package jetbrains.youtrack.scripts.model

class LoadedPluggableObjectsLocalGetAttachedApplicableObjectsLambdaInlinedSortedByClosure20x1<T> : Comparator<T> {
    /**
     * compareValues places a null updated value before any non-null one.
     */
    override fun compare(a: T, b: T): Int = compareValues(
            (a as LoadedPluggableObjectsLocal.ProjectUsageContainer).updated,
            (b as LoadedPluggableObjectsLocal.ProjectUsageContainer).updated)
}
