/*
 * Object implementing KMutableProperty1 by delegating every call to XdPlugin::language, reading
 * and writing a package's language.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import kotlin.reflect.KMutableProperty1

internal object AbstractScriptRunnerCollectModifiedPackageInfosAsInfoClosure3 : KMutableProperty1<XdPlugin, XdPackageLanguage> by XdPlugin::language
