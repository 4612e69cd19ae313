/*
 * Exposes the nullable model property of AbstractScriptPackage as a mutable reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageInitVisualClosure: KMutableProperty1<AbstractScriptPackage, String?> = AbstractScriptPackage::model
