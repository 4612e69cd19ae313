/*
 * Exposes the nullable title property of AbstractScriptPackage as a mutable reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageInitTitleClosure: KMutableProperty1<AbstractScriptPackage, String?> = AbstractScriptPackage::title
