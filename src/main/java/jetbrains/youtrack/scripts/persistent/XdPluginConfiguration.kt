/*
 * Abstract base for plugin configurations that adds user and group visibility links and an init
 * routine. init enables the configuration, attaches the plugin, and then sets the parent through
 * an overridable hook.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N

abstract class XdPluginConfiguration(entity: Entity) : XdAbstractPluginConfiguration(entity) {
    companion object : XdNaturalEntityType<XdPluginConfiguration>("PluginConfiguration", TransientStoreContainer)

    override val visibleToGroups by xdLink0_N(XdUserGroup)
    override val visibleToUsers by xdLink0_N(XdUser)

    fun init(plugin: XdPlugin) {
        this.enabled = true
        this.plugin = plugin
        initParentConfiguration(plugin)
    }

    /**
     * Defaults the parent to the plugin's global configuration; subclasses may override this to
     * choose another parent.
     */
    open fun initParentConfiguration(plugin: XdPlugin) {
        this.parentConfiguration = plugin.globalConfig
    }

}
