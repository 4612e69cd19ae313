package jetbrains.youtrack.scripts.attributes

import jetbrains.youtrack.spring.runtime.ServiceLocator

val entityExtensionService: EntityExtensionService
  get() = ServiceLocator.getBean(EntityExtensionService::class.java.simpleName.let { "${it.take(1).lowercase()}${it.drop(1)}" }) as EntityExtensionService
