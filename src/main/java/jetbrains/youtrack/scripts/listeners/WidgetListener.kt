/*
 * Reacts to widgets being added, updated or removed, but only while the application state is
 * RUNNING. Before constraints are checked, a new widget gets its project attachments set up, and
 * both new widgets and widgets whose place changed must pass the global-module permission check.
 * After the change, the owning plugin's tags are reassigned and checkAppLevelChange is called on
 * it. An update that flips canBeAttached either deletes the widget's project-level configurations
 * or initialises its project attachments.
 */
package jetbrains.youtrack.scripts.listeners

import javax.ws.rs.ForbiddenException

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdWidgetConfiguration
import jetbrains.youtrack.scripts.persistent.checkAppLevelChange
import jetbrains.youtrack.scripts.persistent.globalConfig
import jetbrains.youtrack.scripts.persistent.initProjectAttachments
import jetbrains.youtrack.scripts.persistent.pluginSecurity
import jetbrains.youtrack.scripts.service.appTagService

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

@Component
class WidgetListener : SelfRegisteredXdListener<XdWidget>() {
    override val priority: Int = Int.MAX_VALUE

    override fun addedSyncBeforeConstraints(added: XdWidget) {
        // Every hook starts with this guard, so nothing below runs in any other application state.
        if (applicationStateHolder.get() != ApplicationState.RUNNING) {
            return
        }
        added.initProjectAttachments()
        checkGlobalLevelUpdatePermitted(added)
    }

    override fun updatedSyncBeforeConstraints(old: XdWidget, current: XdWidget) {
        if (applicationStateHolder.get() != ApplicationState.RUNNING) {
            return
        }
        // Only a change of place re-runs the permission check; edits to other fields skip it.
        if (old.hasChanges(XdWidget::place)) {
            checkGlobalLevelUpdatePermitted(current)
        }
    }

    override fun addedSync(added: XdWidget) {
        if (applicationStateHolder.get() != ApplicationState.RUNNING) {
            return
        }
        appTagService.assignTags(added.scriptPackage)
        added.scriptPackage.checkAppLevelChange()
    }

    override fun removedSync(removed: XdWidget) {
        if (applicationStateHolder.get() != ApplicationState.RUNNING) {
            return
        }

        // Only the id is carried into the read-only transaction, where the plugin is looked up
        // again; if no plugin with that id is found, the block ends without tagging or checking.
        val pluginId = removed.scriptPackage.xdId

        transactional(readonly = true) {
            val plugin = XdPlugin.tryFindById(pluginId)
                    ?: return@transactional

            appTagService.assignTags(plugin)
            plugin.checkAppLevelChange()
        }
    }

    override fun updatedSync(old: XdWidget, current: XdWidget) {
        if (applicationStateHolder.get() != ApplicationState.RUNNING) {
            return
        }
        // These two checks handle opposite flips of canBeAttached: losing it deletes project-level
        // configurations, gaining it sets up attachments, and no change runs neither.
        if (old.canBeAttached && !current.canBeAttached) {
            deleteWidgetProjectConfig(current)
        }

        if (!old.canBeAttached && current.canBeAttached) {
            current.initProjectAttachments()
        }
        current.scriptPackage.checkAppLevelChange()
    }

    /**
     * Deletes only this widget's configurations that hang off a project-level plugin
     * configuration; others stay.
     */
    private fun deleteWidgetProjectConfig(widget: XdWidget) {
        XdWidgetConfiguration.filter { it.widget eq widget }.asSequence()
                .filter { it.pluginConfiguration is XdProjectPluginConfiguration }
                .forEach { it.delete() }
    }

    /**
     * Throws ForbiddenException only when all four hold: the plugin is not new, its global config
     * is enabled, the widget cannot be attached, and pluginSecurity refuses global-module updates.
     * A new or disabled plugin always passes.
     */
    private fun checkGlobalLevelUpdatePermitted(widget: XdWidget) {
        val plugin = widget.scriptPackage
        val isGlobalLevelModule = !widget.canBeAttached
        if (
            !plugin.isNew
            && plugin.globalConfig.enabled
            && isGlobalLevelModule
            && !pluginSecurity.canUpdateGlobalModule()
        ) {
            throw ForbiddenException(localizer.localizedMsg(
                    "PluginSecurity.You_dont_have_permissions_to_add_global_level_modules_like_{0}",
                    "${widget.name} widget"))
        }
    }
}
