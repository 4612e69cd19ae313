/*
 * A Spring component that mounts project endpoints at the extensionEndpoints path and creates a
 * new ProjectExtensionEndpointsResource for each project it is given.
 */
package jetbrains.youtrack.scripts.plugin

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.gaprest.RestInternal

import org.springframework.stereotype.Component

@Component
@RestInternal
class ProjectScriptableApiPluginResource : PluginResource<Project> {
    override val path = "extensionEndpoints"

    override fun invoke(item: Project): Any {
        return ProjectExtensionEndpointsResource(item)
    }
}
