/*
 * Exposes the ExtensionPropertiesSearchService Spring bean by name, looking it up on every access.
 */
@file:JvmName("ExtensionPropertiesSearchServiceKt")

package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

val extensionPropertiesSearchService get() = ServiceLocator.getBean("extensionPropertiesSearchService") as ExtensionPropertiesSearchService
