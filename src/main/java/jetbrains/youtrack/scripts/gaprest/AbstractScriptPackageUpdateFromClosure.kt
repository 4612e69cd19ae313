/*
 * Refers to the mutable name property of AbstractScriptPackage for reflective access.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure: KMutableProperty1<AbstractScriptPackage, String> = AbstractScriptPackage::name
