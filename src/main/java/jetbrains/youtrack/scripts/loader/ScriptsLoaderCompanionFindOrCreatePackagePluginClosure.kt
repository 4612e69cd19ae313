/*
 * Sets the given plugin's name and version to the values captured at construction, for use as an
 * initializer callback.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPlugin

internal class ScriptsLoaderCompanionFindOrCreatePackagePluginClosure(private val name: String, private val version: Int) : (XdPlugin) -> Unit {
    override fun invoke(plugin: XdPlugin) {
        plugin.name = name
        plugin.version = version
    }
}
