package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.scripts.meta.YMethod

/**
 * Orders YMethod candidates by how many of params match their parameter types, most matches first,
 * because b's count is passed before a's. Elements that are not YMethod fail the cast.
 */
class PersistentEntityWrapperCompanionInvokeFindYMethodWithParamsInlinedSortedByDescendingClosure(val params: Array<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) =
            compareValues(
                    PersistentEntityWrapper.countParamsWithCorrectTypeFor(params, b as YMethod),
                    PersistentEntityWrapper.countParamsWithCorrectTypeFor(params, a as YMethod)
            )
}
