@file:JvmName("GraalContextPoolFactoryKt")

package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getGraalContextPoolFactory(): GraalContextPoolFactory = ServiceLocator.getBean("graalContextPoolFactory") as GraalContextPoolFactory
