package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * A reference from a script to an entity by its name (e.g. a value of an enumeration field);
 * the value resolver of the target type finds the entity.
 */
class EnumReference @PluginSandbox constructor(
        @get:PluginSandbox
        val value: String
) {
    @PluginSandbox
    override fun toString() = value
}
