/*
 * Fetches the ScriptsLoaders bean by a name built from the class's simple name with its first
 * letter lowercased, which gives scriptsLoaders.
 */
package jetbrains.youtrack.scripts.loader

import java.util.Locale

import jetbrains.youtrack.spring.runtime.ServiceLocator

val scriptLoaders: ScriptsLoaders
    get() = ServiceLocator.getBean(ScriptsLoaders::class.java.simpleName.let { it.take(1).lowercase(Locale.ROOT) + it.drop(1) }) as ScriptsLoaders
