/*
 * Exposes the DefaultDashboardService bean through a top-level property that looks it up by name
 * on each access.
 */
@file:JvmName("DefaultDashboardServiceKt")

package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

val defaultDashboardService: DefaultDashboardService get() {
    val name = DefaultDashboardService::class.java.simpleName
    // DefaultDashboardService becomes defaultDashboardService.
    val beanName = name.take(1).lowercase() + name.drop(1)
    return ServiceLocator.getBean(beanName) as DefaultDashboardService
}
