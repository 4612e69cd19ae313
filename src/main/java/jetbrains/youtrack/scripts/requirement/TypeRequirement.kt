package jetbrains.youtrack.scripts.requirement

import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * A required type, named by its entity type name.
 * [values] are the names of required entities of the type, [ctxKeys] the context keys they are bound to (in the same order);
 * [fields] are the fields an entity of the type is required to have.
 */
class TypeRequirement(name: String? = null) : Requirement(name) {
    @get:PluginSandbox
    var multiple: Boolean = false

    @get:PluginSandbox
    var primitive: Boolean = false

    @get:PluginSandbox
    var ctxKeys: Collection<String>? = null

    @get:PluginSandbox
    var values: Collection<String>? = null

    @get:PluginSandbox
    var fields: List<FieldRequirement> = emptyList()

    /**
     * Adds the fields, values and context keys of another requirement of the same type.
     */
    fun merge(other: TypeRequirement) {
        fields = fields + other.fields
        ctxKeys = merge(ctxKeys, other.ctxKeys)
        values = merge(values, other.values)
    }

    private fun merge(a: Collection<String>?, b: Collection<String>?): Collection<String>? =
            if (a == null) b else if (b == null) a else a + b
}
