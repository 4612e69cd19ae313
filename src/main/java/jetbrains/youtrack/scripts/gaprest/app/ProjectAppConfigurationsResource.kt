/*
 * Exposes a project sub-resource named appConfigurations. Invoking it checks access first and then
 * returns a ProjectAppConfigurationsResourceInvokeClosure built around the same project.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import org.springframework.stereotype.Component

@Component
class ProjectAppConfigurationsResource : PluginResource<Project> {
    /**
     * Segment that names this resource under a project.
     */
    override val path: String = "appConfigurations"

    /**
     * The || short-circuits, so the ADMIN_READ_APP permission lookup for the logged-in user only
     * runs when canUpdate() is false.
     */
    override fun invoke(item: Project): Any {
        // Project editors and users allowed to read apps may list the configurations
        assertAccess(
                item.canUpdate()
                        || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
        )
        // The closure keeps the project, so the later work is tied to the project that passed the
        // access check.
        return ProjectAppConfigurationsResourceInvokeClosure(item)
    }
}
