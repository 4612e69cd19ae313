/*
 * Refers to the mutable Boolean autoAttach property of AbstractScriptPackage for reflective
 * access.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure5: KMutableProperty1<AbstractScriptPackage, Boolean> = AbstractScriptPackage::autoAttach
