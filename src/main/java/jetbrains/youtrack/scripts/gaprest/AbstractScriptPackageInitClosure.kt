/*
 * Exposes the mutable name property of AbstractScriptPackage as a property reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageInitClosure: KMutableProperty1<AbstractScriptPackage, String> = AbstractScriptPackage::name
