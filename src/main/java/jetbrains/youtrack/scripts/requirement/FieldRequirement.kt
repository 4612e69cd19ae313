package jetbrains.youtrack.scripts.requirement

import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * A required field, named by its name, and the type its values must have.
 */
class FieldRequirement(name: String? = null) : Requirement(name) {
    @get:PluginSandbox
    var type: TypeRequirement = TypeRequirement()
}
