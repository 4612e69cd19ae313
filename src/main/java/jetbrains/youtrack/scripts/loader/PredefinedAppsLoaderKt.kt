/*
 * Exposes the bean registered as predefinedAppsLoader through a service-locator lookup, cast to
 * its type.
 */
@file:JvmName("PredefinedAppsLoaderKt")

package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.spring.runtime.ServiceLocator

val predefinedAppsLoader: PredefinedAppsLoader
    get() = ServiceLocator.getBean("predefinedAppsLoader") as PredefinedAppsLoader
