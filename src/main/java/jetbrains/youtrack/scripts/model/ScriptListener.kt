/*
 * Reacts to plugin script entries being created, edited and deleted in the entity store. Before
 * constraints are checked, it does three things: it loads the changed script into the objects tied
 * to the current transaction, it refuses edits to enabled global modules from users without
 * permission, and it stamps the update date and user. After the change is stored, it notifies the
 * loaded-object registry, reassigns app tags, runs the plugin's app-level check and attaches
 * entries to projects. The listener is registered with the store only once the application reaches
 * LOCALIZATION_SERVICE_INITIALIZED. If constraints fail, the objects tied to the transaction are
 * cleared.
 */
package jetbrains.youtrack.scripts.model

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.service.userService
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.internals.runInContext
import jetbrains.youtrack.scripts.loader.srcRoot
import jetbrains.youtrack.scripts.persistent.EvaluationScriptRunner
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.attachedActiveProjects
import jetbrains.youtrack.scripts.persistent.attachedProjects
import jetbrains.youtrack.scripts.persistent.canBeAttached
import jetbrains.youtrack.scripts.persistent.checkAppLevelChange
import jetbrains.youtrack.scripts.persistent.entryConfigurationsQuery
import jetbrains.youtrack.scripts.persistent.globalConfig
import jetbrains.youtrack.scripts.persistent.graalContextPoolFactory
import jetbrains.youtrack.scripts.persistent.pluginSecurity
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.service.appTagService

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Service

@Service
class ScriptListener
  : BaseWorkflowEntityListener<XdPluginEntry>(XdPluginEntry.Companion), TransientStoreSessionListener, AppLifecycleListener {
    override fun added(added: XdPluginEntry) {
        loadedPluggableObjectsLocal.scriptAdded(added)
        recalculateAppTags(added.plugin)
        added.plugin.checkAppLevelChange()

        // A new entry is attached only to the plugin's active projects, and only when it can be
        // attached at all.
        if (added.canBeAttached) {
            added.plugin.attachedActiveProjects.forEach { project ->
                added.attach(project)
            }
        }
    }

    override fun removed(removed: XdPluginEntry) {
        loadedPluggableObjectsLocal.scriptRemoved(removed)
        // The id is read first because the plugin may have been deleted together with the entry;
        // if the new read-only lookup finds nothing, tags and the app-level check are skipped.
        val pluginId: String = removed.plugin.xdId
        transactional(readonly = true) {
            val plugin = XdPlugin.tryFindById(pluginId) ?: return@transactional
            recalculateAppTags(plugin)
            plugin.checkAppLevelChange()
        }
    }

    override fun updated(old: XdPluginEntry, current: XdPluginEntry) {
        // Only name or script edits do any work here; changes to other fields are ignored.
        if (old.hasChanges(XdPluginEntry::name) || old.hasChanges(XdPluginEntry::script)) {
            loadedPluggableObjectsLocal.scriptModifiedOrRenamed(current)
            recalculateAppTags(current.plugin)

            // An entry that can no longer be attached loses every configuration; otherwise it is
            // reattached to all attached projects, not just the active ones, with false as the
            // second argument.
            if (!current.canBeAttached) {
                current.entryConfigurationsQuery.asSequence().forEach { it.delete() }
            } else {
                current.plugin.attachedProjects.forEach { project ->
                    current.attach(project, false)
                }
            }
            current.plugin.checkAppLevelChange()
        }
    }

    override fun addedSyncBeforeConstraints(added: XdPluginEntry) {
        if (!isCorrectStage()) {
            return
        }
        // A ForbiddenException thrown here aborts the change before the script is loaded or
        // stamped.
        checkGlobalLevelUpdatePermitted(added)
        addedOrUpdatedOrRemovedBeforeConstraints(added)
        updateScriptAndPackageAttributes(added)
    }

    override fun updatedSyncBeforeConstraints(old: XdPluginEntry, current: XdPluginEntry) {
        if (isCorrectStage() &&
            (current.hasChanges(XdPluginEntry::script) || current.hasChanges(XdPluginEntry::name))) {
            addedOrUpdatedOrRemovedBeforeConstraints(current)
            updateScriptAndPackageAttributes(current)
        }

        // Unlike the block above, this check runs for script edits only, so a rename alone never
        // needs the global-module permission.
        if (isCorrectStage() && (current.hasChanges(XdPluginEntry::script))) {
            checkGlobalLevelUpdatePermitted(current)
        }
    }

    override fun removedSyncBeforeConstraints(removed: XdPluginEntry) {
        // Nothing is loaded when the whole plugin is being removed along with the entry.
        if (isCorrectStage() && !removed.plugin.isRemoved) {
            addedOrUpdatedOrRemovedBeforeConstraints(removed)
        }
    }

    private fun addedOrUpdatedOrRemovedBeforeConstraints(script: XdPluginEntry) {
        loadedPluggableObjectsLocal.loadedPluggableObjects.loadObjectAndAssociateWithTransaction(script)
    }

    private fun updateScriptAndPackageAttributes(script: XdPluginEntry) {
        if (script.isRemoved) return

        // MPS packages get neither date stamps nor a change to the auto-update flag.
        if (!script.plugin.isMpsPackage) {
            val plugin = script.plugin
            val isPredefinedUnmodified = plugin.isPredefinedUnmodified
            // Stamping is skipped for unmodified predefined plugins and before the application
            // reaches RUNNING, so loading at startup does not count as a user edit.
            if (!isPredefinedUnmodified && !applicationStateHolder.get().isEarlierThan(ApplicationState.RUNNING)) {
                // When srcRoot is set, the root user is used if nobody is logged in; otherwise a
                // logged-in user is required.
                val currentUser = if (srcRoot != null) loggedInUserOrNull ?: userService.root else loggedInUser
                val date = System.currentTimeMillis()
                script.resetUpdatedDate(date, currentUser)
                plugin.resetUpdatedDate(date, currentUser)
            }
            plugin.allowAutoUpdate = isPredefinedUnmodified
        }
    }

    private fun checkGlobalLevelUpdatePermitted(pluginEntry: XdPluginEntry) {
        val pluggableObject = evaluatePluginEntry(pluginEntry)
        // A failed evaluation counts as global. For example, a script that throws yields null, so
        // isGlobal becomes true, and on an enabled, non-new plugin a user without permission is
        // refused.
        val isGlobalLevelModule = pluggableObject?.isGlobal ?: true

        val plugin = pluginEntry.plugin

        if (plugin.isNew || !plugin.globalConfig.enabled || !isGlobalLevelModule) {
            return
        }

        if (!pluginSecurity.canUpdateGlobalModule()) {
            throw ForbiddenException(
                localizer.localizedMsg(
                    "PluginSecurity.You_dont_have_permissions_to_add_global_level_modules_like_{0}",
                    pluginEntry.fullName
                )
            )
        }
    }

    // Returns null when the entry cannot be evaluated
    private fun evaluatePluginEntry(pluginEntry: XdPluginEntry): PluggableObject? {
        // The loading context is set so the evaluation knows its main script, and it is removed in
        // finally even when evaluation throws.
        scriptingContextHolder.set(ScriptLoadingContext(pluginEntry.fullName))
        try {
            return runInContext(graalContextPoolFactory.evaluationContextPool) {
                EvaluationScriptRunner().evaluate(pluginEntry)
            }
        } catch (e: Exception) {
            return null
        } finally {
            scriptingContextHolder.remove()
        }
    }

    fun recalculateAppTags(plugin: XdPlugin) {
        appTagService.assignTags(plugin)
    }

    override fun afterConstraintsFail(
        session: TransientStoreSession,
        exceptions: Set<DataIntegrityViolationException>
    ) {
        // This discards the objects loaded for this transaction, since its changes will not be
        // kept.
        clearObjectsAssociatedWithTransaction()
    }

    override fun beforeFlushBeforeConstraints(
        session: TransientStoreSession,
        changedEntities: Set<TransientEntityChange>
    ) {
    }

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}

    @OnApplicationState(ApplicationState.LOCALIZATION_SERVICE_INITIALIZED)
    fun changed() {
        // Until this runs, none of the entity callbacks above fire.
        transientEntityStore.addListener(this)
    }

    override fun start() {
        // The explicit qualifier picks the AppLifecycleListener implementation of start.
        super<AppLifecycleListener>.start()
    }

    override fun stop() {
        super<AppLifecycleListener>.stop()
    }
}
