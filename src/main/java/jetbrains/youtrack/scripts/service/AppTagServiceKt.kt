@file:JvmName("AppTagServiceKt")

package jetbrains.youtrack.scripts.service

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Looked up on every access, never cached; AppTagService becomes the bean name appTagService.
 */
val appTagService: AppTagService get() {
    // Bean name is the simple class name with a lowercase first letter
    val beanName = AppTagService::class.java.simpleName
        .let { it.take(1).lowercase(Locale.ROOT) + it.drop(1) }

    return ServiceLocator.getBean(beanName) as AppTagService
}
