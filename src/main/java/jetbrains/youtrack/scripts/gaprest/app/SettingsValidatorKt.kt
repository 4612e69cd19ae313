@file:JvmName("SettingsValidatorKt")

package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.spring.runtime.ServiceLocator
import java.util.Locale

// Bean name is the class simple name with a lower-cased first letter
val settingsValidator: SettingsValidator
  get() {
    val name = SettingsValidator::class.java.simpleName
    // Locale.ROOT keeps the lowercasing the same under any default locale. The bean is looked up
    // on every access.
    return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as SettingsValidator
  }
