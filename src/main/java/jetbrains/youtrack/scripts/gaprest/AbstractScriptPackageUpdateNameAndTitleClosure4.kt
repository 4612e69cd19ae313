/*
 * Refers to the nullable title property of AbstractScriptPackage for reflective access.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateNameAndTitleClosure4: KMutableProperty1<AbstractScriptPackage, String?> = AbstractScriptPackage::title
