/*
 * Refers to the nullable model property of AbstractScriptPackage for reflective access.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure9: KMutableProperty1<AbstractScriptPackage, String?> = AbstractScriptPackage::model
