/*
 * Exposes the Boolean autoAttach property of AbstractScriptPackage as a mutable reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure3: KMutableProperty1<AbstractScriptPackage, Boolean> = AbstractScriptPackage::autoAttach
