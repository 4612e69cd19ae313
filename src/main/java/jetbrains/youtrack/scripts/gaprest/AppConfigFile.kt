/*
 * Exposes a plugin's config file over the REST layer with its name, update time, updating user and
 * editable text content. Changes arrive through updateFrom, which runs assertUpdateAccess first
 * and then copies content only if the incoming entity supplies it. Both canUpdate and
 * assertUpdateAccess require the owning plugin to be custom and to pass the pluginSecurity config
 * check. The owning App's own update check runs before either of those.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.gaprest.app.App
import jetbrains.youtrack.scripts.persistent.XdPluginConfigFile
import jetbrains.youtrack.scripts.persistent.pluginSecurity

open class AppConfigFile : DatabaseEntity() {
    override val xdEntity by entityDelegate<XdPluginConfigFile>()
    val name by string()
    val updated by long()

    val updatedBy by directed(User::class.java)

    var content by doCreateTextWrapper()

    val editable: Boolean
        get() = canUpdate()

    /**
     * Only content is ever copied, so name, updated and updatedBy keep their stored values
     * whatever the client sends.
     */
    override fun updateFrom(that: Entity) {
        assertUpdateAccess()
        that as AppConfigFile
        if (that.provides(AppConfigFile::content)) {
            apply(that, AppConfigFile::content)
        }
    }

    /**
     * editable reports this value, so clients see false for a non-custom plugin even when the base
     * check passes.
     */
    override fun canUpdate(): Boolean {
        return super.canUpdate() && xdEntity.plugin.isCustom && pluginSecurity.canUpdateConfig(xdEntity.plugin)
    }

    /**
     * Order matters: the App check fails first, then the config check throws with a localized
     * message, and only then the combined canUpdate check throws a bare 403.
     */
    override fun assertUpdateAccess() {
        XodusDatabase.wrap(App::class.java, xdEntity.plugin.entity).assertUpdateAccess()
        if (!pluginSecurity.canUpdateConfig(xdEntity.plugin)) {
            throw ForbiddenException(localizer.localizedMsg("App.You_dont_have_the_necessary_permissions_to_update_an_app_with_global-level_modules"))
        }
        if (!canUpdate()) {
            throw ForbiddenException()
        }
    }

    override fun isAccessible(): Boolean {
        return true
    }
}
