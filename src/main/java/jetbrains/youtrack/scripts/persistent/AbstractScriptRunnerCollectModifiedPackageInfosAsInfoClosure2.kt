/*
 * Property object that reads and writes XdPlugin.name by delegating to XdPlugin::name.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlin.reflect.KMutableProperty1

internal object AbstractScriptRunnerCollectModifiedPackageInfosAsInfoClosure2 : KMutableProperty1<XdPlugin, String> by XdPlugin::name
