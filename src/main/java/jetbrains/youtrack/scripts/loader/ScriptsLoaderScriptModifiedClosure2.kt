package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPluginEntry

// Mutable reference to XdPluginEntry.traceEnabled
internal object ScriptsLoaderScriptModifiedClosure2 {
    operator fun get(receiver: XdPluginEntry) = receiver.traceEnabled
    operator fun set(receiver: XdPluginEntry, value: Boolean) {
        receiver.traceEnabled = value
    }
}
