/*
 * Builds, when invoked, a message pairing a Kotlin class with its API class. A class without a
 * qualified name prints as null.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.meta.YClazz
import kotlin.reflect.KClass

internal class AdditionalMembersProvidersToYTypeClosure3x1(private val kc: KClass<*>,
                                                           private val clazz: YClazz) : () -> Any? {
    override fun invoke(): Any? = "${kc.qualifiedName} is described as class ${clazz.name}"
}
