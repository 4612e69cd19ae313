/*
 * Object implementing KMutableProperty1 by delegating to XdPluginEntry::name, reading and writing
 * an entry's name.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPluginEntry
import kotlin.reflect.KMutableProperty1

internal object AbstractScriptRunnerCollectModifiedPackageInfosAsInfoClosure5 : KMutableProperty1<XdPluginEntry, String> by XdPluginEntry::name
