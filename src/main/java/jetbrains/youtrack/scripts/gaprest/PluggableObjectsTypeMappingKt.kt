@file:JvmName("PluggableObjectsTypeMappingKt")

package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getPluggableObjectsTypeMapping() = ServiceLocator.getBean("pluggableObjectsTypeMapping") as PluggableObjectsTypeMapping
