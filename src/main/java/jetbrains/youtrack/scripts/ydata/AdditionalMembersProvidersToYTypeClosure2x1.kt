/*
 * Builds, when invoked, a message pairing a Kotlin class with its enumeration. A class without a
 * qualified name prints as null.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.meta.YEnum
import kotlin.reflect.KClass

internal class AdditionalMembersProvidersToYTypeClosure2x1(private val kc: KClass<*>,
                                                           private val yEnum: YEnum) : () -> Any? {
    override fun invoke(): Any? = "${kc.qualifiedName} is described as enumeration ${yEnum.name}"
}
