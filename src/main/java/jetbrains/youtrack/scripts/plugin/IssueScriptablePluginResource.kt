/*
 * A Spring component that mounts issue endpoints at the extensionEndpoints path and builds a fresh
 * IssueExtensionEndpointsResource for each issue it is given.
 */
package jetbrains.youtrack.scripts.plugin

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.gaprest.RestInternal

import org.springframework.stereotype.Component

@Component
@RestInternal
class IssueScriptablePluginResource : PluginResource<Issue> {
    override val path = "extensionEndpoints"

    override fun invoke(item: Issue): Any {
        return IssueExtensionEndpointsResource(item)
    }
}
