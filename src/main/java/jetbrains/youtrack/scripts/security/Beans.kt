/*
 * Fetches the dashboardSecurity bean from the service locator on each read.
 */
package jetbrains.youtrack.scripts.security

import jetbrains.youtrack.spring.runtime.ServiceLocator

val dashboardSecurity: DashboardSecurity
    get() = ServiceLocator.getBean("dashboardSecurity") as DashboardSecurity
