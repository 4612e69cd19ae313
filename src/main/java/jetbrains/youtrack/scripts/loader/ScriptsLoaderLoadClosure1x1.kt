/*
 * Builds, only when called, a log message naming the processed package.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPlugin

internal class ScriptsLoaderLoadClosure1x1(private val pkg: XdPlugin) : () -> String? {
    override fun invoke(): String? = "Package processed: ${pkg.name}"
}
