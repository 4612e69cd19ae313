@file:JvmName("WidgetSettingsServiceKt")

package jetbrains.youtrack.scripts.attributes.service

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

val widgetSettingsService: WidgetSettingsService get() {
    // Bean name is the simple class name with a lower-cased first letter
    val name = WidgetSettingsService::class.java.simpleName
    // WidgetSettingsService becomes widgetSettingsService; Locale.ROOT keeps the lowercasing
    // independent of the default locale.
    return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as WidgetSettingsService
}
