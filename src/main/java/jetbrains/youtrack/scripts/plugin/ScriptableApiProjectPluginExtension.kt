/*
 * A Spring service that supplies the extensionEndpoints project plugin by wrapping a project's
 * stored entity as a ProjectPluginScriptableApi.
 */
package jetbrains.youtrack.scripts.plugin

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPlugin
import jetbrains.charisma.persistent.ProjectPluginExtension
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service

@Service
class ScriptableApiProjectPluginExtension : ProjectPluginExtension {
    override val name: String
        get() = "extensionEndpoints"

    override fun get(resource: Project): ProjectPlugin {
        // The cast to ProjectPlugin holds because ProjectPluginScriptableApi implements that
        // interface.
        return XodusDatabase.wrap(ProjectPluginScriptableApi::class, resource.entity) as ProjectPlugin
    }
}
