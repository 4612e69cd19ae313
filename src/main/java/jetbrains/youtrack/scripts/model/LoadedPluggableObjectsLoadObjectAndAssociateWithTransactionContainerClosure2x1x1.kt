/*
 * Holds a reference to the mutable script property of a plugin entry, so that entry's script
 * string can be read or set.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.app.XdPluginEntry
import kotlin.reflect.KMutableProperty1

internal val LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionContainerClosure2x1x1: KMutableProperty1<XdPluginEntry, String> = XdPluginEntry::script
