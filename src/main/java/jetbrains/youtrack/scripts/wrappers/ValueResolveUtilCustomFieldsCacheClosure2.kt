/*
 * Function object that ignores its ValueResolveUtil argument and returns a new
 * CustomFieldsResolveCache on each call.
 */
package jetbrains.youtrack.scripts.wrappers

internal object ValueResolveUtilCustomFieldsCacheClosure2 : (ValueResolveUtil) -> CustomFieldsResolveCache {
    override fun invoke(it: ValueResolveUtil): CustomFieldsResolveCache = CustomFieldsResolveCache()
}
