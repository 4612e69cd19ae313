@file:JvmName("ExtensionPropertiesSearchServiceKt")

package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getExtensionPropertiesSearchService() = ServiceLocator.getBean("extensionPropertiesSearchService") as ExtensionPropertiesSearchService
