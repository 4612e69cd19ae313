/*
 * Contract for installing an app from a request and returning the resulting plugin entity.
 */
package jetbrains.youtrack.scripts.marketplace

import jetbrains.youtrack.core.app.XdPlugin

interface AppInstallerService {
    fun install(appDescriptor: AppInstallRequest): XdPlugin
}
