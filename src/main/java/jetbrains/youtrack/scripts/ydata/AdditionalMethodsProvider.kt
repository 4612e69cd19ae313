package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.meta.YMethod

/**
 * Provides methods of the scripting API class named [typeName].
 */
interface AdditionalMethodsProvider {
    val typeName: String
    val description: String
    val methods: List<YMethod>
}
