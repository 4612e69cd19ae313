package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.meta.YField

/**
 * Provides fields of the scripting API class named [typeName].
 */
interface AdditionalPropertiesProvider {
    val typeName: String
    val description: String
    val properties: List<YField>
}
