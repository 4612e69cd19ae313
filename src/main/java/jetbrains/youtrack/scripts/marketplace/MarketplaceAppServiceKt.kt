/*
 * Looks up the marketplaceAppService bean by name, cast to AppInstallerService.
 */
@file:JvmName("MarketplaceAppServiceKt")

package jetbrains.youtrack.scripts.marketplace

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getAppInstallerService(): AppInstallerService {
    return ServiceLocator.getBean("marketplaceAppService") as AppInstallerService
}
