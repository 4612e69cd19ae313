package jetbrains.youtrack.scripts.requirement

import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * Something a script requires to exist: an entity (see [TypeRequirement]) or a field (see [FieldRequirement]).
 * [name] is the name of the required entity or field, [ctxKey] the key under which the script finds it in its context.
 */
abstract class Requirement(
        @get:PluginSandbox
        var name: String? = null
) {
    @get:PluginSandbox
    var ctxKey: String? = null
}
