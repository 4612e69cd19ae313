/*
 * Registers a user-level plugin resource at the path extensionEndpoints; each invoke wraps the
 * given user in a new UserExtensionEndpointsResource.
 */
package jetbrains.youtrack.scripts.plugin

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.gaprest.RestInternal
import org.springframework.stereotype.Component

@RestInternal
@Component
class UserScriptablePluginResource : PluginResource<User> {
    override val path: String = "extensionEndpoints"

    override fun invoke(item: User): Any = UserExtensionEndpointsResource(item)
}
