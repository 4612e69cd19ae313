/*
 * A callback that makes each plugin passed to it check whether its installation is permitted.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin

internal object PluginExtensionsImportClosure1x1 : (XdPlugin) -> Unit {
        override fun invoke(pkg: XdPlugin) {
            pkg.checkAppInstallationPermitted()
        }
    }
