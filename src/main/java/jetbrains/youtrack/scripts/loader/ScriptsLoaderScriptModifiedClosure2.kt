package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPluginEntry
import kotlin.reflect.KMutableProperty1

// Mutable reference to XdPluginEntry.traceEnabled
internal val ScriptsLoaderScriptModifiedClosure2: KMutableProperty1<XdPluginEntry, Boolean> = XdPluginEntry::traceEnabled
