/*
 * Exposes the nullable manifestFile property, an AppConfigFile, of AbstractScriptPackage as a
 * mutable reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure6: KMutableProperty1<AbstractScriptPackage, AppConfigFile?> = AbstractScriptPackage::manifestFile
