/*
 * Looks up the PluggableObjectsTypeMapping bean from the service locator on every access.
 */
@file:JvmName("PluggableObjectsTypeMappingKt")

package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.spring.runtime.ServiceLocator

val pluggableObjectsTypeMapping get() = ServiceLocator.getBean("pluggableObjectsTypeMapping") as PluggableObjectsTypeMapping
