/*
 * Maps a plugin entry to the string form of its full name, returned as a CharSequence.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.app.XdPluginEntry

internal object LoadedPluggableObjectsLoadObjectAndAssociateWithTransactionClosure3 : Function1<XdPluginEntry, CharSequence> {
    override fun invoke(it: XdPluginEntry): CharSequence = it.fullName.toString()
}
