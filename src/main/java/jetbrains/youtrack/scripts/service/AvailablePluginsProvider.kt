package jetbrains.youtrack.scripts.service

import java.util.Locale

import jetbrains.youtrack.spring.runtime.ServiceLocator

// The bean is registered under the class simple name with a lowercased first letter
fun getAvailablePluginsProvider(): AvailablePluginsProvider {
    val name = AvailablePluginsProvider::class.java.simpleName
    return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as AvailablePluginsProvider
}
