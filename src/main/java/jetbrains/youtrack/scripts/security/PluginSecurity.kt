/*
 * Decides who may access, debug or reconfigure an app (XdPlugin). isAccessible succeeds only when
 * getAccessError returns no message. getAccessError treats delete as update, blocks updates to the
 * system package, asks each package access controller, and finally falls back to project-update or
 * global-read permission. canDebug checks every entry of the app, with rules that change when the
 * imports debugger feature flag is on.
 */
package jetbrains.youtrack.scripts.security

import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.attachedActiveProjects
import jetbrains.youtrack.scripts.persistent.configurations
import jetbrains.youtrack.scripts.persistent.hasGlobalModule
import jetbrains.youtrack.scripts.persistent.packageAccessControllers
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component
class PluginSecurity : PerTypeEntitySecurity<XdPlugin> {
    /**
     * The bean is looked up through the service locator on every read, so the current flag state
     * is used on each call.
     */
    private val importsDebuggerFeatureFlag: FeatureFlag
        get() = ServiceLocator.getBean<FeatureFlag>("enableImportsDebuggerFeatureFlag")

    override fun isAccessible(xdEntity: XdPlugin, operation: Operation, user: XdUser) =
        getAccessError(xdEntity, operation, user) == null

    /**
     * For every plugin entry the user must be able to update one of its attached active projects
     * (or have ADMIN_READ_APP when the imports debugger is enabled),
     * or have ADMIN_READ_APP if the entry has non-project configurations.
     */
    fun canDebug(plugin: XdPlugin, user: XdUser = loggedInUser): Boolean {
        // all returns true when the app has no entries, so such an app is always debuggable.
        return plugin.entries.asIterable().all { entry ->
            val correspondingProjects = entry.attachedActiveProjects
            val configurations = entry.configurations.map { it.pluginConfiguration }

            val hasNonProjectConfigurations = configurations.any { it !is XdProjectPluginConfiguration }
            // When the flag is on, ADMIN_READ_APP alone is enough for every entry, even one whose
            // configurations are all project ones.
            val haveUpdatePermissionsInProjectOrImportScript = if (importsDebuggerFeatureFlag.isEnabled()) {
                correspondingProjects.any { it.isAccessible(Operation.UPDATE, user) } ||
                        security.hasPermission(user, Permission.ADMIN_READ_APP)
            } else {
                correspondingProjects.any { it.isAccessible(Operation.UPDATE, user) }
            }
            // Non-project configurations, such as a global one, can only be debugged with
            // ADMIN_READ_APP, because no project grants rights over them.
            val hasNonProjectConfigOrImport = hasNonProjectConfigurations && security.hasPermission(
                user,
                Permission.ADMIN_READ_APP
            )

            haveUpdatePermissionsInProjectOrImportScript || hasNonProjectConfigOrImport
        }
    }

    fun getAccessError(xdEntity: XdPlugin, operation: Operation, user: XdUser = loggedInUser): String? {
        // Deleting needs the same rights as updating, so the system check and the controllers see
        // UPDATE. The final message still names the original operation, for example "delete".
        val effectiveOperation = if (operation == Operation.DELETE) Operation.UPDATE else operation

        if (effectiveOperation == Operation.UPDATE && xdEntity.isSystem()) {
            return "You can't update system package"
        }

        // The sequence is lazy, so controllers are asked in order and the first non-null message
        // is returned without calling the rest.
        packageAccessControllers.controllers.asSequence()
            .mapNotNull { pac -> pac.getAccessMessage(xdEntity, user, effectiveOperation) }
            .firstOrNull()?.let {
                return it
            }

        // This is reached only when no controller objected. Either permission is enough to read,
        // update or delete any non-system app.
        val isProjectOrGlobalAdmin = security.hasPermission(user, Permission.UPDATE_PROJECT)
                || security.hasPermission(user, Permission.ADMIN_READ_APP)
        return if (isProjectOrGlobalAdmin) {
            null
        } else {
            localizer.localizedMsg(
                "App.Can_t_{update}_app_{1}_because_you_have_no_rights",
                operation.name.lowercase(), xdEntity.name
            )
        }
    }

    /**
     * A null user (no one logged in) or the system user is always allowed.
     */
    fun canUpdateGlobalModule(user: XdUser? = loggedInUserOrNull) =
        user == null
                || user.isSystem()
                || security.hasPermission(user, Permission.ADMIN_UPDATE_APP)

    /**
     * Marketplace apps are never configurable here. An app with a global module needs
     * ADMIN_UPDATE_APP; otherwise UPDATE_PROJECT or ADMIN_READ_APP is enough.
     */
    fun canUpdateConfig(pkg: XdPlugin, user: XdUser = loggedInUser) = !pkg.isFromMarketplace && if (pkg.hasGlobalModule) {
        security.hasPermission(user, Permission.ADMIN_UPDATE_APP)
    } else {
        security.hasPermission(user, Permission.UPDATE_PROJECT) || security.hasPermission(
            user,
            Permission.ADMIN_READ_APP
        )
    }

    private fun XdPlugin.isSystem() = this.name == "@jetbrains/youtrack-scripting-api"

    override val xdEntityType: XdEntityType<XdPlugin> get() = XdPlugin.Companion
}
