/*
 * Object implementing KMutableProperty1 by delegating to XdPluginEntry::plugin, reading and
 * writing the package an entry belongs to.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import kotlin.reflect.KMutableProperty1

internal object AbstractScriptRunnerCollectModifiedPackageInfosAsInfoClosure6 : KMutableProperty1<XdPluginEntry, XdPlugin> by XdPluginEntry::plugin
