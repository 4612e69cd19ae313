/*
 * Looks up the GraalContextPoolFactory bean by name on every access; JvmName sets the facade class
 * name.
 */
@file:JvmName("GraalContextPoolFactoryKt")

package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.spring.runtime.ServiceLocator

val graalContextPoolFactory: GraalContextPoolFactory get() = ServiceLocator.getBean("graalContextPoolFactory") as GraalContextPoolFactory
