/*
 * Exposes the nullable settingsFile property, an AppConfigFile, of AbstractScriptPackage as a
 * mutable reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure7: KMutableProperty1<AbstractScriptPackage, AppConfigFile?> = AbstractScriptPackage::settingsFile
