/*
 * Exposes a plugin configuration database entity over REST with an enabled flag, the linked app,
 * global settings, visibility settings and a read-only missing-settings flag. Updates go through
 * updateFrom, which checks update permission first, then copies the flag and settings and merges
 * visibility settings. Reading needs ADMIN_READ_APP or UPDATE_PROJECT, but updating needs
 * ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.gaprest.VisibilitySettings
import jetbrains.youtrack.scripts.gaprest.WidgetConfiguration
import jetbrains.youtrack.scripts.persistent.VisibilityAware
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdAttributeScope

open class AppConfiguration : DatabaseEntity() {
    override val xdEntity: XdAbstractPluginConfiguration by entityDelegate()

    var enabled by boolean()

    /**
     * Resolves the app through the entity's "plugin" link, so it is null when no plugin is linked.
     */
    var app: App? by directed(App::class.java).by("plugin")

    var globalSettings: String? by nullableDelegate { SettingsPropertyDelegate(XdAttributeScope.GLOBAL) }

    /**
     * The cast needs the underlying entity to implement VisibilityAware; otherwise reading this
     * property throws ClassCastException.
     */
    open val visibilitySettings: VisibilitySettings by editableDelegate { VisibilitySettings.wrap(this.xdEntity as VisibilityAware) }

    val missingRequiredSettings by boolean()

    override fun updateFrom(that: Entity) {
        that as AppConfiguration

        // Runs before any field is copied, so a rejected update leaves the entity unchanged.
        assertUpdateAccess()

        super.updateFrom(that)

        apply(that, AppConfiguration::enabled)
        apply(that, AppConfiguration::globalSettings)

        // Visibility settings are merged in place, and only when the incoming entity actually
        // carries them.
        if (that provides WidgetConfiguration::visibilitySettings) {
            visibilitySettings.updateFrom(that.visibilitySettings)
        }
    }

    override fun isAccessible(): Boolean
        = security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP) ||
                security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)

    /**
     * Stricter than isAccessible: a user with only UPDATE_PROJECT can read the configuration but
     * not change it.
     */
    override fun canUpdate(): Boolean {
        return security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
    }

}
