package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.meta.YClazz

/**
 * A set of scripting API descriptions: classes, and providers of further members
 * ([AdditionalPropertiesProvider]s and [AdditionalMethodsProvider]s).
 */
interface AdditionalMembersProvidersList {
    val providers: List<Any>
    val yClasses: List<YClazz>
}
