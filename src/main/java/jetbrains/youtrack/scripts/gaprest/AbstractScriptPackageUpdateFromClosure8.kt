/*
 * Exposes the nullable entityExtensionsFile property, an AppConfigFile, of AbstractScriptPackage
 * as a mutable reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure8: KMutableProperty1<AbstractScriptPackage, AppConfigFile?> = AbstractScriptPackage::entityExtensionsFile
