/*
 * Base for providers that describe one extra scripting property as a list of YField entries, one
 * for each access-control domain. Subclasses set the names, description and access map, then
 * supply the cardinality. The access setter fills in the import domain, and the properties getter
 * reads all of these together.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.meta.YTypeReference
import jetbrains.youtrack.scripts.ydata.AdditionalPropertiesProvider

abstract class BasePropertyProvider : AdditionalPropertiesProvider {
    override lateinit var typeName: String
    lateinit var valueTypeName: String
    override lateinit var description: String
    lateinit var propertyName: String
    var since: String? = null
    /**
     * The initial empty map does not pass through the setter, so until something is assigned,
     * properties is empty.
     */
    var access: Map<AccessControlDomain, Boolean> = emptyMap()
        set(value) {
            // When IMPORT is missing it copies the WORKFLOW value, or false if WORKFLOW is also
            // missing: {WORKFLOW to true} becomes {WORKFLOW to true, IMPORT to true}.
            field = if (!value.containsKey(AccessControlDomain.IMPORT)) {
                value + (AccessControlDomain.IMPORT to (value[AccessControlDomain.WORKFLOW] ?: false))
            } else value
        }

    abstract val cardinality: YCardinality

    /**
     * Reading this before propertyName, valueTypeName or description is assigned throws
     * UninitializedPropertyAccessException.
     */
    override val properties: List<YField>
        get() = access.map { entry ->
            YField(propertyName, entry.key.name, YTypeReference(valueTypeName, cardinality)).also {
                // The map value for each domain becomes the read-only flag of that domain's field.
                it.isReadOnly = entry.value
                it.since = since
                it.description = description
                it.isIgnoreInJs = false
                it.isIgnoreInVisual = false
                it.isIgnoreInXml = false
            }
        }
}
