/*
 * Holds the scripting context for loading one script, named by its full name, with default
 * evaluation parameters. The main script is looked up again on every access.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams

class ScriptLoadingContext(val scriptFullName: ScriptFullName) :
    AbstractScriptingContext(SimpleEvalParams()) {

    override val mainScript: XdPluginEntry?
        get() = XdPluginEntry.findByFullName(scriptFullName)

    fun clearRequiredScripts() {
        _requiredScriptNames.clear()
    }
}
