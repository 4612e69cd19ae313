/*
 * Scripting context bound to one PluggableObject, which supplies the main script, its plugin, the
 * trace flag and the requirements. The plugin's global storage and app configuration reach scripts
 * as entity wrappers tied to this context.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.youtrack.api.events.eventIssueListener
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.persistent.XdAppGlobalStorage
import jetbrains.youtrack.scripts.persistent.globalConfig
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

import kotlinx.dnq.XdEntity

abstract class AbstractObjectAwareContext(
        val pluggableObject: PluggableObject,
        parameters: AbstractEvaluationParameters = SimpleEvalParams()
) : AbstractScriptingContext(parameters) {

    override val relatedPackage: XdPlugin
        get() = mainScript.plugin

    override val mainScript: XdPluginEntry
        get() = pluggableObject.xdPluginEntry

    /**
     * The cast requires the pluggable object to also implement RequirementsContainer; otherwise
     * reading this property throws ClassCastException.
     */
    val requirements: List<TypeRequirement>
        @PluginSandbox
        get() = (pluggableObject as RequirementsContainer).requirements

    /**
     * True only when the listener's current marker is the silentApplyEventMarker instance itself,
     * since the check compares identity and not equality.
     */
    val isSilent: Boolean
        @PluginSandbox
        get() = eventIssueListener.currentMarkerAdded === silentApplyEventMarker

    val isTraceEnabled: Boolean
        @PluginSandbox
        get() = pluggableObject.traceEnabled

    /**
     * The storage entity is looked up by the related package through findOrNew and wrapped anew on
     * each call.
     */
    @PluginSandbox
    fun getGlobalStorage(): PersistentEntityWrapper = PersistentEntityWrapper.wrap<XdEntity>(XdAppGlobalStorage.findOrNew(relatedPackage), this)

    @PluginSandbox
    override fun getAppConfiguration(): PersistentEntityWrapper {
        return PersistentEntityWrapper.wrap<XdEntity>(pluggableObject.xdPluginEntry.plugin.globalConfig, this)
    }

}
