/*
 * Fetches the repository service from ServiceLocator under the bean name marketplaceAppService on
 * each access.
 */
@file:JvmName("AppRepositoryServiceKt")

package jetbrains.youtrack.scripts.marketplace

import jetbrains.youtrack.spring.runtime.ServiceLocator

val appRepositoryService: AppRepositoryService
    get() = ServiceLocator.getBean("marketplaceAppService") as AppRepositoryService
