/*
 * Looks up the verifier bean by its default Spring component name: the simple class name with a
 * lowercased first letter.
 */
@file:JvmName("AppPackageVerifierKt")

package jetbrains.youtrack.scripts.marketplace

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlin.text.drop
import kotlin.text.take

val appPackageVerifier: AppPackageVerifier
    get() {
        val name = AppPackageVerifier::class.java.simpleName
        // AppPackageVerifier becomes appPackageVerifier.
        val beanName = name.take(1).lowercase(Locale.ROOT) + name.drop(1)
        return ServiceLocator.getBean(beanName) as AppPackageVerifier
    }
