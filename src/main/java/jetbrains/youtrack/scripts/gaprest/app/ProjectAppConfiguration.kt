/*
 * Wraps a project-scoped plugin configuration entity for REST access, linking it to a project and
 * exposing its project settings and visibility. Whether it is active is computed from its enabled
 * flag, missing required settings, broken scripting objects of the app for this project, and the
 * usages linked to it. Access follows the linked project, and updates need either the global app
 * permission or the right to update that project's settings.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.checker.hasBrokenScriptingObjects
import jetbrains.youtrack.scripts.gaprest.VisibilitySettings
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

open class ProjectAppConfiguration : AppConfiguration() {
    override val xdEntity: XdProjectPluginConfiguration by entityDelegate(this)

    var project: Project? by directed(this, Project::class.java)

    /**
     * Settings go through a delegate bound to the project attribute scope.
     */
    var projectSettings: String? by nullableDelegate(this) { SettingsPropertyDelegate(XdAttributeScope.PROJECT) }

    // Active only when at least one accessible usage is enabled and not broken
    val isActive: Boolean by readOnlyDelegate(this) {
        enabled && !missingRequiredSettings && !isBroken
                && pluggableObjectUsages.any { !it.isBroken && it.enabled }
    }

    override val visibilitySettings: VisibilitySettings by editableDelegate(this) { VisibilitySettings.wrap(xdEntity) }

    /**
     * Each query runs against entries whose plugin configuration is this entity, and entries the
     * current user cannot access are dropped, so isActive counts only visible usages.
     */
    val pluggableObjectUsages: Iterable<PluggableObjectUsage> by readOnlyDelegate(this) {
        XdPluginEntryConfiguration.query(XdPluginEntryConfiguration::pluginConfiguration eq xdEntity)
                .asIterable()
                .map { XodusDatabase.wrap(PluggableObjectUsage::class.java, it.entity) }
                .filter { it.canAccess() }
    }

    /**
     * Needs both app and project to be set, since each is dereferenced with a non-null assertion.
     */
    val isBroken: Boolean
        get() = app!!.xdEntity.hasBrokenScriptingObjects(project!!.xdEntity)

    val canUpdate: Boolean
        get() = canUpdate()

    override fun updateFrom(that: Entity) {
        // Update access is checked before the base class copies any fields.
        assertUpdateAccess()
        super.updateFrom(that)

        // Project settings are copied after the base fields.
        this.apply(that, ProjectAppConfiguration::projectSettings)
    }

    /**
     * A configuration with no project is never accessible.
     */
    override fun isAccessible(): Boolean = project?.canAccess() ?: false

    override fun canUpdate(): Boolean {
        // Without the global app permission, the user must be able to update the project's settings
        if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
            // The project is taken from the underlying entity rather than from the project
            // property.
            if (!XodusDatabase.wrap(Project::class.java, xdEntity.project.entity).canUpdateSettings()) {
                return false
            }
        }

        return true
    }
}
