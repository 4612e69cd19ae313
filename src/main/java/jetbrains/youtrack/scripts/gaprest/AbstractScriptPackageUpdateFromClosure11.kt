/*
 * Exposes the nullable restoreStatus property of AbstractScriptPackage as a mutable reference.
 */
package jetbrains.youtrack.scripts.gaprest

import kotlin.reflect.KMutableProperty1

internal val AbstractScriptPackageUpdateFromClosure11: KMutableProperty1<AbstractScriptPackage, Status?> = AbstractScriptPackage::restoreStatus
