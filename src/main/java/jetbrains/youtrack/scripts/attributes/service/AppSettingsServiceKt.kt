/*
 * Exposes AppSettingsService as a top-level property that looks up the bean by its derived name on
 * every read.
 */
@file:JvmName("AppSettingsServiceKt")

package jetbrains.youtrack.scripts.attributes.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * For example, "AppSettingsService" becomes the bean name "appSettingsService".
 */
val appSettingsService: AppSettingsService get() {
    val name = AppSettingsService::class.java.simpleName
    return ServiceLocator.getBean(name.take(1).lowercase() + name.drop(1)) as AppSettingsService
}
